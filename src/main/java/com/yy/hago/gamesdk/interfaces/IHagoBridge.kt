/*
 * Host services the SDK reaches: file, executor and logger helpers that may be null, and
 * statistics, which is null unless overridden. It also supplies the token, API host, an OkHttp
 * client, the Context and prefixed cache directories.
 */
package com.yy.hago.gamesdk.interfaces

import android.content.Context

import okhttp3.OkHttpClient

/**
 * 游戏SDK需要桥接调用的功能
 */
interface IHagoBridge {
    fun appCallGame(context: String, tag: Int, msgObj: Map<String, Any?>)
    fun getFileFunction(): IFileFunction?
    fun getExecutor(): IExecutor?
    fun getLogger(): ILog?
    fun getStatic(): IStatic? {
        return null
    }
    fun getToken():String?
    fun getApiHost(): String
    fun getOkHttp(): OkHttpClient
    fun getContext(): Context
    fun getCacheDir(prefix:String):String

}
