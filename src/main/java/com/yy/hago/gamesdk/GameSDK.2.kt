package com.yy.hago.gamesdk

import com.yy.hago.gamesdk.api.CodeModel
import com.yy.hago.gamesdk.interfaces.IExecutor
import com.yy.hago.gamesdk.interfaces.ILog
import com.yy.hago.gamesdk.interfaces.IStatic

var isDebug = false
var loger: ILog?= null
var executor: IExecutor? = null
var statis: IStatic? = null
var initial = false
/**
 * Read by CodeModel when it completes a code request, so assign it before any request runs.
 */
lateinit var codeModel: CodeModel
