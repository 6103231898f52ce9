/*
 * Receives download outcomes and progress, and every call carries the URL and the caller's tag.
 */
package com.yy.hago.gamesdk.download

interface DownloadCallback {
    fun success(url: String, dest: String,  tag: Int)
    fun error(url: String, code:Int, msg: String?, tag: Int)
    fun onProgress(url: String, current: Long, total:Long,  tag: Int)
}
