/*
 * Obtains per-game TokenData from the Hago token by calling two endpoints through Api and storing
 * results in TokenCache. A batch task first runs 15 seconds after construction on the bridge
 * executor, fetching data for many games. It reschedules itself 10 minutes after a success or 5
 * minutes after a failure. requestCode answers from the cache when it can, then still asks the
 * server for that game and stores the reply. The shared tokenData field is written under lock, and
 * each outcome of requestCode after the token check calls notifyAll on codeModel.lock.
 */
package com.yy.hago.gamesdk.api

import com.yy.hago.gamesdk.codeModel
import com.yy.hago.gamesdk.callback.ResultCallback
import com.yy.hago.gamesdk.interfaces.ICommonCallback
import com.yy.hago.gamesdk.interfaces.IHagoBridge
import org.json.JSONObject

class CodeModel(val bridge: IHagoBridge) {
    val api = Api(bridge)
    val cache = TokenCache(bridge)
    val TAG = "CodeModel"
    var tokenData: TokenData? = null
    var lock = Object()

    /**
     * A single Runnable instance, so remove() can cancel its pending run before it is posted
     * again.
     */
    private val batchTask = object : Runnable {
        override fun run() {
            requestBatchCode()
        }
    }

    init {
        // With no executor the safe calls do nothing, and the batch task is never scheduled.
        bridge.getExecutor()?.postDelayed(15 * 1000, batchTask)
    }

    private fun requestBatchCode() {
        val token = bridge.getToken()
        if (token.isNullOrBlank()) {
            batchError("token is null")
            return
        }
        // Sends the stored batch version, which reads "default" until a batch has been saved.
        api.get("/jssdk/hagoToken2codeBatch?token=$token&version=${cache.getVersion()}", object : ResultCallback<JSONObject> {
            override fun error(message: String, exception: Exception) {
                batchError("$message $exception")
            }

            override fun success(result: JSONObject) {
                // Removing first keeps this path from queuing a second pending run.
                bridge.getExecutor()?.remove(batchTask)
                bridge.getExecutor()?.postDelayed(10 * 60 * 1000, batchTask)
                cache.cacheBatchResult(result)
                bridge.getLogger()?.d(TAG, "requestBatchCode success")
            }
        })
    }

    /**
     * Also reached when the token is blank, so that case is retried 5 minutes later as well.
     */
    private fun batchError(message: String) {
        bridge.getLogger()?.e(TAG, "batchError error $message")
        bridge.getExecutor()?.remove(batchTask)
        bridge.getExecutor()?.postDelayed(5 * 60 * 1000, batchTask)
    }

    fun requestCode(gameId: String, cb: ICommonCallback<TokenData>?) {
        // A mutable copy, so the cache-hit branch can null it for the network callback below.
        var callback = cb
        val hagoToken = bridge.getToken()
        if (hagoToken.isNullOrBlank()) {
            callback?.onError(11, "hagoToken is null !")
            return
        }
        synchronized(lock) {
            // Overwritten on every call; null on a cache miss.
            tokenData = cache.get(gameId)
            if (tokenData != null) {
                // Waiters on codeModel.lock are woken as soon as cached data is set.
                codeModel.lock.notifyAll()
                // avoid duplicate callback
                callback?.onSuccess(tokenData!!)
                bridge.getLogger()?.d(TAG, "use cache $gameId")
                // The anonymous callback below reads this same variable, so after a cache hit the
                // server reply updates tokenData and the cache but never calls the caller again.
                callback = null
            }
        }
        // Runs even after a cache hit, so the stored entry is refreshed.
        api.get("/jssdk/hagoToken2code?token=$hagoToken&gameid=$gameId", object : ResultCallback<JSONObject> {
            override fun error(message: String, exception: Exception) {
                // Error codes here: 11 for a blank token, -1 for request or errcode failures, and
                // 6 when the reply lacks code or openid.
                callback?.onError(-1, message)
                bridge.getLogger()?.e(TAG, "hagoToken2code error $message $exception")
                synchronized(lock) {
                    // On error a cached tokenData stays; otherwise it becomes an empty TokenData
                    // rather than null. Waiters on codeModel.lock are woken.
                    if (tokenData == null) tokenData = TokenData()
                    codeModel.lock.notifyAll()
                }
            }
            override fun success(result: JSONObject) {
                bridge.getLogger()?.i(TAG, "hagoToken2code success $result")
                // Returns null unless the reply holds both "code" and "openid".
                val td = cache.processSingleResult(result)
                synchronized(lock) {
                    if (td != null) {
                        tokenData = td
                        callback?.onSuccess(tokenData!!)
                        // Stores the raw reply string, which TokenCache.get parses again later.
                        cache.cache(gameId, result.toString(), null)
                    } else {
                        callback?.onError(6, "process tokendata error $result" )
                    }
                    codeModel.lock.notifyAll()
                }
            }
        })
    }

}
