/*
 * Covers GameSDK's lifecycle and its game queries through TestEnv's shared host. init takes the
 * bridge but refuses work until initConfig, which publishes executor, logger and statistics and
 * sets the GameFile paths. A second init releases threads blocked on answers. preLoadGameZip
 * unpacks into webgame/<gameId>/unzip and writes version.json, and a matching version reuses what
 * was unpacked. A new version deletes cached files whose md5 changed or that left the manifest.
 * Sync queries answer from GameConfig, and the load statistics count each file request.
 */
package com.yy.hago.gamesdk

import com.yy.hago.gamesdk.TestEnv.entry
import com.yy.hago.gamesdk.TestEnv.eventually
import com.yy.hago.gamesdk.TestEnv.url
import com.yy.hago.gamesdk.cache.GameFile
import com.yy.hago.gamesdk.statics.GameLoadData
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class GameSdkTest {
    private val host = TestEnv.host
    /**
     * Packages are unpacked under this folder, as the asserted paths show.
     */
    private val webgame = File(host.getCacheDir("webgame"))

    @Test
    fun startTakesTheBridgeAndRefusesCallsBeforeInitConfig() {
        val sdk = GameSDK()
        sdk.init(false, host)
        val refused = assertThrows(RuntimeException::class.java) { sdk.requestGameToken(host.callback("token")) }
        assertEquals("can not invoke requestGameToken() before init", refused.message)
        val config = TestEnv.config("start", 1)
        sdk.initConfig(config)
        // After initConfig, the package-level executor, loger and statis are each the host itself.
        assertSame(host, executor)
        assertSame(host, loger)
        assertSame(host, statis)
        assertEquals(config.cachePath, GameFile.gameCachePath)
        assertEquals(TestEnv.server.url, GameFile.gameResourceHost)
        assertEquals(1, host.delayed.size)
    }

    @Test
    fun aSecondInitClearsTheTokenAndWakesWaiters() {
        val sdk = TestEnv.sdk(TestEnv.config("wake", 1))
        val answers = ConcurrentHashMap<String, Any>()
        // Both threads block inside the sync call; id 3 is what hg.getSubModule is asked for.
        val waiters = listOf("hg.code", "hg.getSubModule").map { type ->
            thread { answers[type] = sdk.handleGameTypeMessageSync(type, mapOf("id" to "3"), 0) }
        }
        // Polls until both threads are WAITING, so the second init surely happens while they are
        // blocked.
        eventually { waiters.all { it.state == Thread.State.WAITING } }
        sdk.init(false, host)
        waiters.forEach { it.join(5_000) }
        // Woken by init, hg.code answers "no_code" and hg.getSubModule answers empty text.
        assertEquals(mapOf("hg.code" to "no_code", "hg.getSubModule" to ""), answers)
    }

    @Test
    fun loadingAPackageUnpacksItAndWritesItsVersion() {
        TestEnv.start(TestEnv.config("load", 3))
        // events[0] is the preload answer, because TestEnv.sdk cleared events. Its data is the
        // path of the unpacked game.pkg.
        assertEquals("preLoadGameZip success ${File(webgame, "load/unzip/game.pkg")}", host.events[0])
        val version = File(webgame, "load/version.json")
        // version.json may appear after the success callback, so the test polls for it.
        eventually { version.exists() }
        assertEquals(3, JSONObject(version.readText()).getInt("version"))
    }

    @Test
    fun theSameVersionIsReusedAndABrokenZipOrOneWithoutAPkgFails() {
        val config = TestEnv.config("reuse", 1)
        TestEnv.start(config)
        eventually { File(webgame, "reuse/version.json").exists() }
        // With the zip deleted and the manifest corrupted, a success still shows that the unpacked
        // copy is reused. The request queued before preload is still answered, with
        // fileNotInManifest.
        File(config.zipPath).delete()
        File(webgame, "reuse/unzip/manifest.json").writeText("not json")
        val reused = TestEnv.sdk(config)
        reused.downloadFile(url("reuse/a.txt"), 4)
        reused.preLoadGameZip(config.context, host.callback("preLoadGameZip"), Any())
        assertEquals("preLoadGameZip success ${File(webgame, "reuse/unzip/game.pkg")}", host.await("preLoadGameZip"))
        host.await("fileNotInManifest 4")

        val broken = TestEnv.config("broken", 1)
        File(broken.zipPath).writeText("not a zip")
        TestEnv.start(broken)
        // A file that is not a zip fails with code 1 and a message naming the zip path.
        assertEquals("preLoadGameZip error 1 unzip file fail:${broken.zipPath}", host.events[0])

        val noPkg = TestEnv.config("nopkg", 1)
        // A zip holding only a manifest "[]" fails with a message ending in null, and request 5,
        // queued before preload, is still answered with fileNotInManifest.
        ZipOutputStream(File(noPkg.zipPath).outputStream()).use { out ->
            out.putNextEntry(ZipEntry("manifest.json"))
            out.write("[]".toByteArray())
        }
        val sdk = TestEnv.sdk(noPkg)
        sdk.downloadFile(url("nopkg/a.txt"), 5)
        sdk.preLoadGameZip(noPkg.context, host.callback("preLoadGameZip"), Any())
        host.await("preLoadGameZip error 1 unzip file fail:null")
        host.await("fileNotInManifest 5")
    }

    @Test
    fun anUpdateDeletesCachedFilesThatChangedOrLeftTheManifest() {
        val changed = TestEnv.serve("update/changed.txt", "1")
        val left = TestEnv.serve("update/left.txt", "left")
        val same = TestEnv.serve("update/same.txt", "same")
        // Version 1 downloads all three files into the cache. Version 2 serves changed.txt with
        // new text, and so a new md5, and leaves left.txt out of its manifest.
        val first = TestEnv.start(TestEnv.config("update", 1, changed, left, same))
        for ((tag, entry) in listOf(changed, left, same).withIndex()) {
            first.downloadFile(url(entry.getString("path")), tag)
            host.await("onGetFileSuccess $tag ")
        }
        // Read before the second start, so the check looks at the folder the first session filled.
        val cache = File(GameFile.gameCachePath)
        val second = TestEnv.start(TestEnv.config("update", 2, TestEnv.serve("update/changed.txt", "2"), same))
        eventually { !File(cache, "update/changed.txt").exists() && !File(cache, "update/left.txt").exists() }
        assertTrue(File(cache, "update/same.txt").exists())
        second.downloadFile(url("update/left.txt"), 9)
        host.await("fileNotInManifest 9")
    }

    @Test
    fun gameQueriesAnswerFromTheConfig() {
        val config = TestEnv.config("query", 1).apply {
            roomId = "room"
            gameUrl = "game-url"
            imageResizeParam = "resize"
            gameInviteInfo = "invite"
            functionByPass.add("fn")
            createObjectByPass.add("obj")
            systemInfoExt = mapOf("model" to "ext-model")
        }
        val sdk = TestEnv.sdk(config)
        val answers = listOf("hg.cacheDir", "hg.uid", "hg.gameId", "hg.roomId", "hg.gameUrl", "hg.imageResizeParam",
            "hg.gameInviteInfo", "hg.functionByPass", "hg.createObjectByPass", "hg.apiHost")
            .map { sdk.handleGameTypeMessageSync(it, mapOf(), 0) }
        // uid comes back as the Long 1L, and the by-pass lists come back as JSON array text.
        assertEquals(listOf(config.cachePath, 1L, "query", "room", "game-url", "resize", "invite", "[\"fn\"]",
            "[\"obj\"]", host.getApiHost()), answers)
        val system = JSONObject(sdk.handleGameTypeMessageSync("hg.getSystemInfoSync", mapOf(), 0) as String)
        // systemInfoExt's model replaces the model from SystemInfo, while countryCode and env come
        // from SystemInfo's arguments.
        assertEquals(listOf("ext-model", "US", "test"), listOf("model", "countryCode", "env").map { system.get(it) })
        val user = JSONObject(sdk.handleGameTypeMessageSync("hg.getUserInfo", mapOf(), 0) as String)
        assertEquals("nick", user.get("nickName"))
    }

    @Test
    fun unsetOptionalFieldsGiveEmptyText() {
        val sdk = TestEnv.sdk(TestEnv.config("unset", 1))
        for (type in listOf("hg.roomId", "hg.gameUrl", "hg.imageResizeParam", "hg.gameInviteInfo")) {
            // An unset optional field answers empty text rather than null.
            assertEquals(type, "", sdk.handleGameTypeMessageSync(type, mapOf(), 0))
        }
    }

    @Test
    fun loadStatisticsCountASession() {
        val data = TestEnv.serve("stats/data.txt", "data")
        val sdk = TestEnv.start(TestEnv.config("stats", 1, entry("stats/main.js", "0", 0), data))
        for ((tag, path) in listOf("stats/main.js", "stats/data.txt", "stats/data.txt").withIndex()) {
            sdk.downloadFile(url(path), tag)
            host.await("onGetFileSuccess $tag ")
        }
        // The expected values come from three requests: one package file, then data.txt
        // downloaded, then data.txt again, already in the cache.
        assertEquals(GameLoadData(3, 1, 1, 1, 0, 0, 2), sdk.getGameLoadData())
        assertEquals(listOf("stats/main.js", "stats/data.txt", "stats/data.txt"), sdk.getAllFile())
        // getAllFile lists every request in order, repeats included; getNonPkgFile lists only
        // those outside the package.
        assertEquals(listOf("stats/data.txt", "stats/data.txt"), sdk.getNonPkgFile())
    }
}
