/*
 * Downloads one URL to a local file on an AsyncTask and reports the outcome to a DownloadCallback.
 * download builds a DownloadOperation, starts it and returns it. The caller can later call cancel
 * on it to drop the callback. doInBackground replaces any file at dest and fetches the URL with a
 * new OkHttpClient. It streams the body to disk and returns a status string, which onPostExecute
 * turns into success or error on the main thread.
 */
package com.yy.hago.gamesdk.download

import android.annotation.SuppressLint
import android.os.AsyncTask
import android.os.Parcel
import android.os.Parcelable
import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class SimpleDownloader : Downloader {
    override fun download(url: String, dest: String, callback: DownloadCallback, tag:Int): DownloadOperation {
        val task = DownloadOperation(url, dest, callback, tag)
        task.execute()
        return task
    }

    @SuppressLint("ParcelCreator")
    class DownloadOperation : AsyncTask<String, Void, String>, Parcelable {
        var url = ""
        var dest = ""
        var tag = 0
        val TAG = "SimpleDownloader"
        var callback: DownloadCallback? = null

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(url)
            parcel.writeString(dest)
        }

        override fun describeContents(): Int {
            return 0
        }

        constructor() : super()

        constructor(url: String, dest: String, callback: DownloadCallback, tag: Int) : this() {
            Log.i(TAG, "init")
            this.url = url
            this.dest = dest
            this.callback = callback
            this.tag = tag
        }

        fun cancel() {
            // only detaches the callback; the running download is not stopped
            this.callback = null
        }

        override fun doInBackground(vararg params: String): String {
            Log.i(TAG, "doInBackground start " + url + ' ' + dest)
            var response: Response? = null
            var f: FileOutputStream? = null
            try {
                val file = File(dest)
                // Any old file at dest is deleted first, so a failed download leaves an empty or
                // partial file, not the earlier content.
                if (file.exists()) {
                    file.delete()
                }
                // The parent directory is the text before the last slash, so dest "/a/b/c.zip"
                // gives "/a/b". A dest with no slash makes substring throw, which ends in the
                // error result.
                val path = File(dest.substring(0, dest.lastIndexOf("/")))
                if (!path.exists()) {
                    path.mkdirs()
                }
                file.createNewFile()

                val client = OkHttpClient()
                val request = Request.Builder().url(url).build()
                response = client.newCall(request).execute()
                // Non-2xx statuses become an exception so they take the same error path as I/O
                // failures.
                if (!response.isSuccessful) {
                    throw IOException("HTTP " + response.code())
                }
                val input = response.body()!!.byteStream()

                Log.d(TAG, "doInBackground " + url + " \n" + dest)
                f = FileOutputStream(dest)
                val buffer = ByteArray(1024)
                var len = input.read(buffer)
                // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                while (len > 0) {
                    f.write(buffer, 0, len)
                    len = input.read(buffer)
                }
                f.close()
            } catch (e: Exception) {
                Log.e(TAG, "doInBackground error", e)
                return "error"
            } finally {
                f?.close()
                response?.close()
            }

            Log.i(TAG, "doInBackground done " + url + ' ' + dest)
            return "success"
        }

        override fun onPreExecute() {}
        override fun onProgressUpdate(vararg values: Void) {}
        /**
         * Runs on the main thread. The error path always passes code 1 with dest as the message.
         * After cancel the callback is null, so neither outcome is delivered.
         */
        override fun onPostExecute(result: String) {
            if (result == "success") {
                callback?.success(url, dest,  tag)
            } else {
                callback?.error(url, 1, dest,  tag)
            }
        }
    }

}
