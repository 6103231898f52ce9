/*
 * Checks the remote-debug log. TopExceptionHandler writes an uncaught crash and its cause to the
 * log, then passes the crash to the handler that was the default when it was created.
 * FileLoadSequence logs each path once per sequence, numbered from 1, and a new initConfig starts
 * the count over.
 */
package com.yy.hago.gamesdk

import com.yy.hago.gamesdk.TestEnv.entry
import com.yy.hago.gamesdk.TestEnv.url
import com.yy.hago.gamesdk.remotedebug.FileLoadSequence
import com.yy.hago.gamesdk.remotedebug.TopExceptionHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class RemoteDebugTest {
    private val host = TestEnv.host

    @Test
    fun aCrashIsReportedThenHandedToThePreviousHandler() {
        // init gives the SDK a bridge, which writeLog needs to find the log folder.
        GameSDK().init(false, host)
        val before = Thread.getDefaultUncaughtExceptionHandler()
        var handed: Pair<Thread, Throwable>? = null
        try {
            Thread.setDefaultUncaughtExceptionHandler { t, e -> handed = t to e }
            // The lambda set just before becomes the previous handler; the finally block restores
            // the real default.
            Thread.setDefaultUncaughtExceptionHandler(TopExceptionHandler())
            val crash = IllegalStateException("crash report test", IOException("its cause"))
            val crashing = thread { throw crash }
            // The uncaught handler runs on the dying thread before it ends, so after join the
            // crash has been handed over.
            crashing.join()
            assertSame(crashing, handed!!.first)
            assertSame(crash, handed!!.second)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        val log = TestEnv.debugLog.readText()
        assertTrue(log, log.contains("IllegalStateException: crash report test") && log.contains("IOException: its cause"))
    }

    @Test
    fun theLoadOrderRecordsEachFirstRequestAndStartsOverOnInitConfig() {
        val config = TestEnv.config("order", 1, entry("order/a.js", "0", 0), entry("order/b.js", "0", 0))
        config.fileLoadSequence = FileLoadSequence()
        val sdk = TestEnv.start(config)
        for ((tag, path) in listOf("order/a.js", "order/b.js", "order/a.js").withIndex()) {
            sdk.downloadFile(url(path), tag)
            host.await("onGetFileSuccess $tag ")
        }
        // Calling initConfig again with the same sequence restarts it, so b.js is logged again as
        // number 1. The repeated a.js request (tag 2) added no line.
        sdk.initConfig(config)
        sdk.downloadFile(url("order/b.js"), 3)
        // The log is shared by every test, so only this test's paths are kept.
        val lines = TestEnv.debugLog.readLines().filter { it.contains(" order/") }
        val resourceHost = TestEnv.server.url
        assertEquals(listOf("file load 1 order/a.js $resourceHost", "file load 2 order/b.js $resourceHost",
            "file load 1 order/b.js $resourceHost"), lines)
    }
}
