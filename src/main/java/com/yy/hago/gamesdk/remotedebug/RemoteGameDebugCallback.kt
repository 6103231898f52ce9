/*
 * Callback that reports either a ready remote game debug session or a failure message.
 */
package com.yy.hago.gamesdk.remotedebug

interface RemoteGameDebugCallback {
    fun onReady(gameId:String,packageMd5:String,debugHost:String,debugType:Int)
    fun onFail(message:String)
}
