/*
 * Wraps the bridge's OkHttp client for asynchronous GET requests to JSON endpoints. A relative
 * path is prefixed with the bridge's API host, and the request is queued. The reply is parsed into
 * a JSONObject whose "errcode" decides between success and error on the ResultCallback. Non-2xx
 * statuses, missing bodies, unparsable JSON and transport failures all reach the callback's error
 * through tryHttp. Callbacks run on OkHttp's callback thread, not the caller's.
 */
package com.yy.hago.gamesdk.api

import android.util.Log
import com.yy.hago.gamesdk.callback.ResultCallback
import com.yy.hago.gamesdk.interfaces.IHagoBridge
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class Api(
    val bridge: IHagoBridge
) {
    val TAG = "GAMESDK-API"
    /**
     * @param uri 绝对地址或相对 api host 的路径
     * @param callback 结果回调
     */
    fun get(uri: String, callback: ResultCallback<JSONObject>) {
        val url = if (uri.startsWith("http", true)) uri else bridge.getApiHost() + uri
        // the query carries the user token, keep it out of the logs
        val logUrl = url.substringBefore('?')
        val request = Request.Builder()
            .url(url)
            .build()
        bridge.getLogger()?.d(TAG, "gamesdk api request $logUrl")
        bridge.getOkHttp().newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    Log.e(TAG, "$logUrl response not successful" )
                    response.close()
                    tryHttp(url, callback, "response not successful", IOException("response not successful"))
                    return
                }
                // string() reads the whole body into memory, and a body can be read only once.
                val body = response.body()?.string()
                if (body == null) {
                    tryHttp(url, callback, "response.body() null", IOException("response.body() null"))
                    response.close()
                    return
                }
                response.close()
                callback.let { c ->
                    try {
                        val obj = JSONObject(body)
                        // A missing errcode defaults to -5, so the body is reported as an error.
                        // For example, {"errcode":0} succeeds, and {"errmsg":"x"} gives "result
                        // exception -5 x".
                        val code = obj.optInt("errcode", -5)
                        val msg = obj.optString("errmsg", "no errmsg")
                        if (code == 0) {
                            c.success(obj)
                        } else {
                            c.error("result exception $code $msg",
                                RuntimeException("result exception $code $msg"))
                        }
                    } catch (e: Exception) {
                        // Besides malformed JSON, this catch also receives exceptions thrown by
                        // c.success or c.error above.
                        Log.e(TAG, "$logUrl json exception $body", e)
                        tryHttp(url, c, "json exception", e)
                    }
                }
            }

            // Covers connection failures, timeouts and cancellation; e.message can be null, hence
            // the fallback text.
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "$logUrl error", e)
                tryHttp(url, callback, e.message ?: "unknownIOException", e)
            }
        })
    }

    /**
     * Single exit for transport and parse failures: it forwards msg and e to the callback's error
     * unchanged.
     */
    fun tryHttp(url: String, callback: ResultCallback<JSONObject>, msg: String, e: Exception) {
        callback.let { c ->
            c.error(msg, e)
        }
    }

    fun error() {
        Log.e(TAG, "ap request error")
    }
}
