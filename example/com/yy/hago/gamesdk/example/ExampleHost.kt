/*
 * Implements every host-side interface the SDK asks for in one object, so each getter on the
 * bridge returns this same instance. Whatever the SDK reports back (file results, game messages,
 * statistics and callback answers) goes through report, which prints it and appends it to events.
 * Code that needs those reports calls await: it pumps the Robolectric main Looper, so tasks posted
 * through postToMain run, and then polls events for a prefix. Background work runs on a two-thread
 * scheduled pool. Log calls only print and never reach events.
 */
package com.yy.hago.gamesdk.example

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.yy.hago.gamesdk.download.DownloadCallback
import com.yy.hago.gamesdk.download.SimpleDownloader
import com.yy.hago.gamesdk.interfaces.ICommonCallback
import com.yy.hago.gamesdk.interfaces.IExecutor
import com.yy.hago.gamesdk.interfaces.IFileFunction
import com.yy.hago.gamesdk.interfaces.IHagoBridge
import com.yy.hago.gamesdk.interfaces.ILog
import com.yy.hago.gamesdk.interfaces.IStatic
import okhttp3.OkHttpClient
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * The host app's part: the bridge, file function, executor, logger and statistics that a host
 * hands to the SDK. Each answer the SDK gives it is printed and kept in [events].
 */
class ExampleHost(
    private val context: Context,
    private val cacheRoot: File,
    private val apiHost: String,
    var hostToken: String?
) : IHagoBridge, IFileFunction, IExecutor, ILog, IStatic {
    /**
     * Reports arrive from pool threads, from the main Looper and from the test thread while await
     * iterates the list, hence a copy-on-write list. It keeps arrival order.
     */
    val events = CopyOnWriteArrayList<String>()
    /** Tasks waiting for their delay; remove() cancels them. */
    val delayed = ConcurrentHashMap<Runnable, ScheduledFuture<*>>()
    /**
     * A single client, handed to the SDK by getOkHttp, so all of the SDK's requests share it.
     */
    private val okHttp = OkHttpClient()
    /**
     * Serves both post and postDelayed, so at most two of these tasks run at once.
     */
    private val pool = Executors.newScheduledThreadPool(2)
    /**
     * Under Robolectric, tasks posted here run only when the Looper is idled, as await does.
     */
    private val main = Handler(Looper.getMainLooper())
    private val downloader = SimpleDownloader()

    fun report(event: String) {
        println(event)
        events.add(event)
    }

    /** A callback that reports its answer as "name success data" or "name error code msg". */
    fun <T> callback(name: String) = object : ICommonCallback<T> {
        override fun onSuccess(data: T) = report("$name success $data")
        override fun onError(code: Int, msg: String?) = report("$name error $code $msg")
    }

    /**
     * Runs the main Looper, as a host's main thread would, until an event that starts with prefix
     * has come, and returns the first such event.
     */
    fun await(prefix: String, timeoutMs: Long = 10_000): String {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // Runs everything queued on the main Looper on the calling thread, which delivers SDK
            // callbacks posted through postToMain.
            shadowOf(Looper.getMainLooper()).idle()
            // Returns the earliest matching event, not the newest. Awaiting the same prefix twice
            // gives the first match again, so callers clear events or use distinct tags. A
            // trailing space, as in "onGetFileSuccess 1 ", keeps tag 1 from matching tag 10.
            events.firstOrNull { it.startsWith(prefix) }?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no event $prefix, events: $events")
    }

    /**
     * Sorting the keys makes the text stable, for example {code=0, message=success}, so it can be
     * compared exactly.
     */
    override fun appCallGame(context: String, tag: Int, msgObj: Map<String, Any?>) =
        report("appCallGame $context $tag ${msgObj.toSortedMap()}")
    override fun getFileFunction(): IFileFunction = this
    override fun getExecutor(): IExecutor = this
    override fun getLogger(): ILog = this
    override fun getStatic(): IStatic = this
    override fun getToken(): String? = hostToken
    override fun getApiHost(): String = apiHost
    override fun getOkHttp(): OkHttpClient = okHttp
    override fun getContext(): Context = context
    /**
     * Builds cacheRoot/prefix without creating the folder; for prefix "webgame" that is
     * <cacheRoot>/webgame.
     */
    override fun getCacheDir(prefix: String): String = File(cacheRoot, prefix).path

    override fun downloadFile(filePath: String, dest: String, callback: DownloadCallback, tag: Int) {
        downloader.download(filePath, dest, callback, tag)
    }
    override fun onGetFileSuccess(filePath: String, dest: String, tag: Int, isFromCache: Boolean) =
        report("onGetFileSuccess $tag $dest fromCache=$isFromCache")
    override fun onGetFileFail(filePath: String, tag: Int, code: Int, msg: String?) =
        report("onGetFileFail $tag $code")
    override fun fileNotInManifest(tag: Int) = report("fileNotInManifest $tag")
    override fun onProgress(url: String, current: Long, total: Long, tag: Int) =
        report("onProgress $tag $current/$total")
    /**
     * Records the request and always answers null.
     */
    override fun readFileTextInPKG(pkgFullPath: String, filePathInPKG: String): ByteArray? {
        report("readFileTextInPKG $pkgFullPath $filePathInPKG")
        return null
    }

    override fun postToMain(runnable: Runnable) {
        main.post(runnable)
    }
    override fun post(runnable: Runnable) {
        pool.execute(runnable)
    }
    override fun postDelayed(time: Long, runnable: Runnable) {
        delayed[runnable] = pool.schedule(runnable, time, TimeUnit.MILLISECONDS)
    }
    override fun remove(runnable: Runnable) {
        // Without interrupting a task that is already running; an unknown runnable is a no-op.
        delayed.remove(runnable)?.cancel(false)
    }

    /**
     * Printed only, so await never sees log lines.
     */
    override fun v(tag: String, log: String) = println("V/$tag: $log")
    override fun d(tag: String, log: String) = println("D/$tag: $log")
    override fun i(tag: String, log: String) = println("I/$tag: $log")
    override fun e(tag: String, log: String) = println("E/$tag: $log")

    /**
     * Reports only uri and returnCode; time and ext are left out.
     */
    override fun reportEvent(uri: String, time: Long, returnCode: String, ext: Map<String, Any>?) =
        report("reportEvent $uri $returnCode")
}
