/*
 * File operations supplied by the host. They download a file with progress reports, report the
 * per-tag lookup result (success, cache hit, failure, not in manifest) and read an entry of a
 * package file as nullable bytes.
 */
package com.yy.hago.gamesdk.interfaces

import com.yy.hago.gamesdk.download.DownloadCallback

interface IFileFunction {

    fun downloadFile(filePath:String, dest: String, callback: DownloadCallback, tag: Int)

    fun onGetFileSuccess(filePath: String, dest: String, tag: Int, isFromCache: Boolean)
    fun onGetFileFail(filePath: String, tag: Int, code: Int, msg: String?)
    fun fileNotInManifest(tag: Int)
    fun onProgress(url: String, current: Long, total:Long,  tag: Int)

    fun readFileTextInPKG(pkgFullPath:String, filePathInPKG: String): ByteArray?

}
