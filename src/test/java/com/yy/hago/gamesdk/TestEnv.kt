package com.yy.hago.gamesdk

import android.app.Activity
import com.yy.hago.gamesdk.bean.GameConfig
import com.yy.hago.gamesdk.bean.SystemInfo
import com.yy.hago.gamesdk.bean.UserInfo
import com.yy.hago.gamesdk.example.ExampleHost
import com.yy.hago.gamesdk.stubs.StandInServer
import com.yy.hago.gamesdk.utils.MD5Utils
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

const val TOKEN = "test-token"

/** One host and one stand-in server for the whole run, as the SDK keeps process-wide state. */
object TestEnv {
    val root: File = Files.createTempDirectory("gamesdk-test").toFile()
    private val served = File(root, "served")
    val server = StandInServer(served, setOf(TOKEN)).start()
    val host = ExampleHost(RuntimeEnvironment.getApplication(), File(root, "host"), server.url.removeSuffix("/"), TOKEN)
    val debugLog get() = File(host.getCacheDir("remotedebug"), "remote_debug.log")

    fun url(path: String) = server.url + path

    /** An address on this machine where nothing listens. */
    fun deadHost() = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { "http://${it.inetAddress.hostAddress}:${it.localPort}/" }

    /** Serves text at path on the resource host; gives its manifest entry, to download. */
    fun serve(path: String, text: String): JSONObject {
        val file = File(served, path)
        file.parentFile!!.mkdirs()
        file.writeText(text)
        return entry(path, MD5Utils.fileMd5(file)!!, 1)
    }

    fun entry(path: String, md5: String, fileType: Int): JSONObject =
        JSONObject().put("path", path).put("md5", md5).put("fileType", fileType)

    /** A config whose zip holds game.pkg and a manifest.json of the entries. */
    fun config(gameId: String, version: Int, vararg entries: JSONObject, uid: Long = 1L): GameConfig {
        val zip = File(root, "$gameId-$version.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("game.pkg"))
            out.write("pkg".toByteArray())
            out.putNextEntry(ZipEntry("manifest.json"))
            out.write(JSONArray(entries.toList()).toString().toByteArray())
        }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        return GameConfig(zip.path, gameId, version, host.getCacheDir("files/$gameId") + "/", server.url,
            UserInfo("nick", "avatar", 1, "US", "CA", "city", "en", uid), SystemInfo(activity, "en", "US", "test"),
            null, activity, null, null, null, null, null)
    }

    /** A GameSDK joined as a host joins it: init and initConfig. */
    fun sdk(config: GameConfig): GameSDK {
        host.events.clear()
        return GameSDK().apply {
            init(false, host)
            initConfig(config)
        }
    }

    /** [sdk], then the game's package loaded. */
    fun start(config: GameConfig): GameSDK = sdk(config).apply {
        preLoadGameZip(config.context, host.callback("preLoadGameZip"), Any())
        host.await("preLoadGameZip")
    }

    fun eventually(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }
}
