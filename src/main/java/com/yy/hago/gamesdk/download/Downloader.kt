/*
 * Starts a download and returns the running operation, whose cancel detaches the callback.
 */
package com.yy.hago.gamesdk.download

interface Downloader {
    fun download(url:String, dest: String, callback: DownloadCallback, tag:Int): SimpleDownloader.DownloadOperation
}
