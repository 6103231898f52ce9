/*
 * Checks how downloadFile and the hg.download message decide where a file comes from. A request
 * made before the package loads waits for the manifest. Entries made with entry(..., 0) are
 * answered with their manifest path, while served entries are downloaded into the cache path. A
 * cached file whose md5 matches is answered fromCache=true, and one that differs is fetched again.
 * A path unknown to the manifest gets fileNotInManifest until addToCacheList adds it. Game
 * downloads reply with a code through appCallGame, and hg.delete removes only files inside the
 * cache.
 */
package com.yy.hago.gamesdk

import com.yy.hago.gamesdk.TestEnv.entry
import com.yy.hago.gamesdk.TestEnv.eventually
import com.yy.hago.gamesdk.TestEnv.url
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileRequestTest {
    private val host = TestEnv.host

    @Test
    fun engineRequestsWaitForTheManifestThenComeFromThePkgOrTheResourceHost() {
        val config = TestEnv.config("engine", 1, entry("engine/main.js", "0", 0), TestEnv.serve("engine/data.txt", "served"))
        val sdk = TestEnv.sdk(config)
        sdk.downloadFile(url("engine/main.js"), 1)
        // Nothing may be answered before preLoadGameZip has read the manifest.
        assertTrue(host.events.isEmpty())
        sdk.preLoadGameZip(config.context, host.callback("preLoadGameZip"), Any())
        assertEquals("onGetFileSuccess 1 engine/main.js fromCache=false", host.await("onGetFileSuccess 1 "))
        sdk.downloadFile(url("engine/data.txt"), 2)
        val saved = File(config.cachePath, "engine/data.txt")
        assertEquals("onGetFileSuccess 2 $saved fromCache=false", host.await("onGetFileSuccess 2 "))
        assertEquals("served", saved.readText())
    }

    @Test
    fun cachedChangedUnknownAndAddedFiles() {
        val config = TestEnv.config("cached", 1, TestEnv.serve("cached/a.txt", "a"), TestEnv.serve("cached/b.txt", "b"))
        // a.txt holds the served text, so its md5 matches and it is used as it is. b.txt holds
        // "stale", so its md5 differs and it must be downloaded again.
        val a = File(config.cachePath, "cached/a.txt").apply { parentFile!!.mkdirs(); writeText("a") }
        val b = File(config.cachePath, "cached/b.txt").apply { writeText("stale") }
        val sdk = TestEnv.start(config)
        sdk.downloadFile(url("cached/a.txt"), 1)
        assertEquals("onGetFileSuccess 1 $a fromCache=true", host.await("onGetFileSuccess 1 "))
        sdk.downloadFile(url("cached/b.txt"), 2)
        assertEquals("onGetFileSuccess 2 $b fromCache=false", host.await("onGetFileSuccess 2 "))
        assertEquals("b", b.readText())
        sdk.downloadFile(url("cached/c.txt"), 3)
        host.await("fileNotInManifest 3")
        // Once the path is added, the same request is answered from the cache path with
        // fromCache=true, even though the server has no such file.
        sdk.addToCacheList("cached/c.txt", false)
        sdk.downloadFile(url("cached/c.txt"), 4)
        host.await("onGetFileSuccess 4 ${File(config.cachePath, "cached/c.txt")} fromCache=true")
    }

    @Test
    fun aGameDownloadRepliesThroughAppCallGame() {
        val config = TestEnv.config("game", 1, TestEnv.serve("game/data.txt", "data"))
        TestEnv.start(config).handleGameTypeMessageAsync("hg.download", mapOf("uri" to "game/data.txt"), 1)
        assertEquals("appCallGame hg.download 1 {code=0, message=success}", host.await("appCallGame hg.download 1 "))
        assertEquals("data", File(config.cachePath, "game/data.txt").readText())
    }

    @Test
    fun gameDownloadReplyCodesAndDeletes() {
        // The resource host is an address where nothing listens, so nothing can be downloaded. The
        // replies trace as follows: a.txt is already cached → 0; none.txt is not in the manifest →
        // -1; main.js is a package entry → -2; b.txt would need the dead host → 1.
        val config = TestEnv.config("codes", 1, entry("codes/main.js", "0", 0), TestEnv.serve("codes/a.txt", "a"),
            TestEnv.serve("codes/b.txt", "b")).apply { gameResourceHost = TestEnv.deadHost() }
        val cached = File(config.cachePath, "codes/a.txt").apply { parentFile!!.mkdirs(); writeText("a") }
        val sdk = TestEnv.start(config)
        val replies = listOf("codes/a.txt", "codes/none.txt", "codes/main.js", "codes/b.txt").mapIndexed { tag, uri ->
            sdk.handleGameTypeMessageSync("hg.download", mapOf("uri" to uri), tag)
            // The tag doubles as the index, and the text between "code=" and "," is the code.
            host.await("appCallGame hg.download $tag ").substringAfter("code=").substringBefore(",")
        }
        assertEquals(listOf("0", "-1", "-2", "1"), replies)

        val outside = File(TestEnv.root, "outside.txt").apply { writeText("keep") }
        // This uri climbs out of the cache directory, and the outside file must survive. The
        // delete runs asynchronously, so the test waits until cached is gone before checking
        // outside.
        sdk.handleGameTypeMessageSync("hg.delete", mapOf("uri" to "../../../outside.txt"), 5)
        sdk.handleGameTypeMessageSync("hg.delete", mapOf("uri" to "codes/a.txt"), 6)
        eventually { !cached.exists() }
        assertTrue(outside.exists())

        val inWorkingDir = File("target/keep.txt").apply { writeText("keep") }
        // Here cachePath is blanked. Since no event marks when the delete has finished, the test
        // sleeps before checking that the working-directory file is still there.
        TestEnv.sdk(TestEnv.config("nocache", 1).apply { cachePath = "" })
            .handleGameTypeMessageSync("hg.delete", mapOf("uri" to inWorkingDir.path), 7)
        Thread.sleep(200)
        assertTrue(inWorkingDir.exists())
    }
}
