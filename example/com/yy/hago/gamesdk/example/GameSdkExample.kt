/*
 * Runs one short game session end to end. A local server is given the game's resources and its
 * config, example/game/package is packed into a zip, and a GameConfig is built from both. GameSDK
 * is then joined with init, initConfig and preLoadGameZip, in that order. Each later step waits on
 * host.await for its matching report, because the SDK finishes work on the pool or the main
 * Looper. The session reads config values, downloads files, fetches a game token and sub-module
 * info, and ends by printing load statistics.
 */
package com.yy.hago.gamesdk.example

import android.app.Activity
import com.yy.hago.gamesdk.GameSDK
import com.yy.hago.gamesdk.bean.GameConfig
import com.yy.hago.gamesdk.bean.SystemInfo
import com.yy.hago.gamesdk.bean.UserInfo
import com.yy.hago.gamesdk.remotedebug.FileLoadSequence
import com.yy.hago.gamesdk.remotedebug.TopExceptionHandler
import com.yy.hago.gamesdk.stubs.StandInServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * A host app running one short game session through the SDK, under Robolectric. Run it with
 * `mvn -B test -Dtest=GameSdkExample`; it prints each answer that the SDK gives.
 */
@RunWith(RobolectricTestRunner::class)
class GameSdkExample {

    @Test
    fun runGameSession() {
        // Android always has a default handler; the SDK's crash reporter hands crashes on to it.
        Thread.setDefaultUncaughtExceptionHandler { t, e -> println("host crash handler: ${t.name} $e") }
        // Order matters here. The plain handler is installed first, so that TopExceptionHandler,
        // created second, has a previous handler to pass crashes on to.
        Thread.setDefaultUncaughtExceptionHandler(TopExceptionHandler())

        val game = File("example/game")
        val root = Files.createTempDirectory("gamesdk-example").toFile()
        // Accepts only "host-token", the same token the host hands over through getToken.
        val server = StandInServer(File(game, "resources"), setOf("host-token")).start()
        val submodules = JSONArray().put(JSONObject().put("id", 1).put("domain", "match.example").put("routeKey", "room"))
        // The submodule with id 1 is read back later with hg.getSubModule, and the ad unit ids
        // through getAdUnitIds.
        server.addGame("example-game", JSONObject()
            .put("submoduleInfo", JSONObject().put("submodules", submodules))
            .put("adUnitIds", JSONArray().put(101).put(0).put(102)))

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The trailing "/" is dropped for the API host, while server.url keeps it so that paths
        // can be appended directly.
        val host = ExampleHost(activity.applicationContext, File(root, "host"), server.url.removeSuffix("/"), "host-token")
        val zip = File(root, "example-game.zip")
        // Each entry of example/game/package goes into the zip at the top level, under its own
        // name.
        ZipOutputStream(zip.outputStream()).use { out ->
            File(game, "package").listFiles()!!.forEach {
                out.putNextEntry(ZipEntry(it.name))
                out.write(it.readBytes())
            }
        }
        // The cache path ends in "/", and the resource host is the server itself.
        val config = GameConfig(
            zip.path, "example-game", 1, host.getCacheDir("example-game-files") + "/", server.url,
            UserInfo("Player", "https://avatar.example/1.png", 1, "US", "CA", "San Jose", "en", 10001L),
            SystemInfo(activity, "en", "US", "test"), FileLoadSequence(), activity,
            "room-1", "https://game.example/index.html", null, null, null
        )

        val sdk = GameSDK()
        sdk.init(true, host)
        sdk.initConfig(config)
        sdk.preLoadGameZip(activity, host.callback("preLoadGameZip"), Any())
        // Downloads are started only after this point; a request made earlier waits for the
        // manifest anyway.
        host.await("preLoadGameZip")

        for (type in listOf("hg.gameId", "hg.uid", "hg.roomId", "hg.cacheDir", "hg.apiHost",
                "hg.getUserInfo", "hg.getSystemInfoSync", "hg.imageResizeParam")) {
            // Sync queries return their answer directly; no callback is involved.
            host.report("$type -> ${sdk.handleGameTypeMessageSync(type, mapOf(), 0)}")
        }

        sdk.downloadFile("${server.url}js/main.js", 1)
        // Each request has its own tag, so its reply can be awaited. missing.json is absent from
        // the manifest, so its reply is fileNotInManifest rather than a download.
        host.await("onGetFileSuccess 1")
        sdk.downloadFile("${server.url}data/level1.json", 2)
        host.await("onGetFileSuccess 2")
        sdk.downloadFile("${server.url}data/missing.json", 3)
        host.await("fileNotInManifest 3")
        // A game's hg.download answers through appCallGame, carrying the same tag.
        sdk.handleGameTypeMessageSync("hg.download", mapOf("uri" to "data/level1.json"), 4)
        host.await("appCallGame hg.download 4")

        // hg.code can block its caller while no token has arrived, so code and openid are asked
        // only after this callback has answered.
        sdk.requestGameToken(host.callback("requestGameToken"))
        host.await("requestGameToken")
        for (type in listOf("hg.code", "hg.openid")) {
            host.report("$type -> ${sdk.handleGameTypeMessageSync(type, mapOf(), 0)}")
        }
        host.report("hg.getSubModule 1 -> ${sdk.handleGameTypeMessageSync("hg.getSubModule", mapOf("id" to "1"), 0)}")
        host.report("adUnitIds -> ${sdk.getAdUnitIds()}")

        host.report("load data -> ${sdk.getGameLoadData()}")
        host.report("files -> ${sdk.getAllFile()}, not in pkg -> ${sdk.getNonPkgFile()}")
        server.stop()
    }
}
