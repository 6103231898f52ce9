/*
 * Tests the SDK's game-token path against TestEnv's server and host. A login answer's code,
 * openid, submodules and ad unit ids are checked through the SDK's sync message handlers. A
 * missing or refused token gives an error answer, a cached entry still answers while its refresh
 * fails, and a uid change stops the cache being used. The scheduled batch prefetch fills the cache
 * and reschedules itself. Tests change host.hostToken, so restoreToken puts it back after each
 * one.
 */
package com.yy.hago.gamesdk

import com.yy.hago.gamesdk.TestEnv.eventually
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class TokenTest {
    private val host = TestEnv.host

    @After
    fun restoreToken() {
        // Without this reset, a test that ends with a null or "revoked" token would make the next
        // test's login fail.
        host.hostToken = TOKEN
    }

    @Test
    fun aLoginCodeComesFromTheApiHost() {
        val submodules = JSONArray().put(JSONObject().put("id", 3).put("domain", "match").put("routeKey", "room"))
        TestEnv.server.addGame("login", JSONObject().put("submoduleInfo", JSONObject().put("submodules", submodules))
            .put("adUnitIds", JSONArray().put(7).put(0)))
        val sdk = TestEnv.sdk(TestEnv.config("login", 1))
        val code = AtomicReference<Any>()
        // "hg.code" is asked on another thread before any token exists, yet the checks below
        // expect a real code rather than "no_code" once the token request has answered.
        val waiter = thread { code.set(sdk.handleGameTypeMessageSync("hg.code", mapOf(), 0)) }
        assertEquals("no_openid", sdk.handleGameTypeMessageSync("hg.openid", mapOf(), 0))
        sdk.requestGameToken(host.callback("token"))
        val answer = host.await("token ")
        waiter.join(5_000)
        val openid = sdk.handleGameTypeMessageSync("hg.openid", mapOf(), 0)
        // The server's adUnitIds [7, 0] come back as [7], and submodule 3 with domain "match" and
        // routeKey "room" becomes "match/room/".
        assertEquals("token success TokenData(code=${code.get()}, openid=$openid, moduleMap={3=match/room/}, adUnitIds=[7])", answer)
        assertTrue(code.get() != "no_code" && openid != "no_openid")
        assertEquals("match/room/", sdk.handleGameTypeMessageSync("hg.getSubModule", mapOf("id" to "3"), 0))
        assertEquals(listOf(7), sdk.getAdUnitIds())
    }

    @Test
    fun noTokenAnErrorAnswerACachedEntryAndAUidChange() {
        val sdk = TestEnv.sdk(TestEnv.config("cache", 1))
        host.hostToken = null
        // A null host token answers error 11, while "revoked", which the server refuses, answers
        // -1.
        sdk.requestGameToken(host.callback("none"))
        host.await("none error 11 ")
        host.hostToken = "revoked"
        sdk.requestGameToken(host.callback("refused"))
        host.await("refused error -1 ")
        host.hostToken = TOKEN
        sdk.requestGameToken(host.callback("fetched"))
        val fetched = host.await("fetched ")
        host.hostToken = "revoked"
        // Holding the lock across the request lets the test wait for both notifications.
        synchronized(codeModel.lock) {
            sdk.requestGameToken(host.callback("cached"))
            codeModel.lock.wait(5_000) // woken by the cached answer
            codeModel.lock.wait(5_000) // and by the failed refresh
        }
        // Even with a revoked token, the cached answer carries the same TokenData as the earlier
        // fetch, and no error is reported for it.
        assertEquals(fetched.replace("fetched", "cached"), host.await("cached "))
        assertEquals(fetched, "fetched success ${codeModel.tokenData}")
        assertTrue(host.events.none { it.startsWith("cached error") })
        // After the uid changes to 2 with the token still "revoked", the request fails with -1, so
        // the earlier cached entry is not used.
        sdk.initConfig(TestEnv.config("cache", 1, uid = 2))
        sdk.requestGameToken(host.callback("wiped"))
        host.await("wiped error -1 ")
    }

    @Test
    fun theBatchPrefetchCachesEveryGameItIsSentAndReschedules() {
        TestEnv.server.addGame("batch-a")
        TestEnv.server.addGame("batch-b")
        TestEnv.sdk(TestEnv.config("batch-a", 1))
        // single() fails unless creating the SDK scheduled exactly one delayed task.
        val batch = host.delayed.keys.single()
        batch.run()
        eventually { listOf("batch-a", "batch-b").all { codeModel.cache.get(it) != null } }
        assertSame(batch, host.delayed.keys.single())
        // Running the batch puts the same task back with a delay of at least 9 minutes.
        assertTrue(host.delayed[batch]!!.getDelay(TimeUnit.MINUTES) >= 9)
    }
}
