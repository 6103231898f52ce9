/*
 * Checks SimpleDownloader on its own against the test server. A fetched file is written to dest,
 * and success is delivered on the main thread. An error status gives code 1. Calling cancel on the
 * returned handle keeps its callback from ever reporting.
 */
package com.yy.hago.gamesdk

import android.os.Looper
import com.yy.hago.gamesdk.TestEnv.url
import com.yy.hago.gamesdk.download.DownloadCallback
import com.yy.hago.gamesdk.download.SimpleDownloader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SimpleDownloaderTest {
    private val host = TestEnv.host
    private val downloader = SimpleDownloader()

    /**
     * Records whether the callback ran on the main Looper; progress is ignored.
     */
    private fun reporting(name: String) = object : DownloadCallback {
        override fun success(url: String, dest: String, tag: Int) =
            host.report("$name success $tag $dest main=${Looper.myLooper() == Looper.getMainLooper()}")
        override fun error(url: String, code: Int, msg: String?, tag: Int) = host.report("$name error $tag $code $msg")
        override fun onProgress(url: String, current: Long, total: Long, tag: Int) {}
    }

    @Test
    fun aDownloadIsWrittenAndReportedOnTheMainThread() {
        // The host is shared, and await returns the first match, so earlier events are cleared.
        host.events.clear()
        TestEnv.serve("simple/file.txt", "simple bytes")
        val dest = File(TestEnv.root, "simple/out/file.txt")
        // The file served as simple/file.txt is requested under the g/md5/ prefix.
        downloader.download(url("g/md5/simple/file.txt"), dest.path, reporting("ok"), 7)
        // await pumps the main Looper, so a callback posted there reports main=true.
        assertEquals("ok success 7 $dest main=true", host.await("ok "))
        assertEquals("simple bytes", dest.readText())
    }

    @Test
    fun anErrorStatusGivesCodeOneAndCancelDropsTheCallback() {
        host.events.clear()
        val dest = File(TestEnv.root, "simple/failed.txt").path
        downloader.download(url("g/md5/simple/none.txt"), dest, reporting("failed"), 8)
        assertEquals("failed error 8 1 $dest", host.await("failed "))
        TestEnv.serve("simple/cancel.txt", "x")
        // The callback is cancelled right away. The later download's answer marks the point by
        // which a cancelled callback would have shown up.
        downloader.download(url("g/md5/simple/cancel.txt"), dest, reporting("cancelled"), 9).cancel()
        downloader.download(url("g/md5/simple/cancel.txt"), "$dest.after", reporting("after"), 10)
        host.await("after ")
        assertTrue(host.events.none { it.startsWith("cancelled") })
    }
}
