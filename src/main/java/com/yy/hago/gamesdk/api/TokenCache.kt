/*
 * Persists per-game token JSON and the batch version in the SharedPreferences file
 * "game_sdk_shared_pref", and turns that JSON into TokenData. Entries are keyed
 * "token_json_<gameId>". get re-parses them with processSingleResult, so the stored form is the
 * raw server object. Each path that opens the preferences itself first calls getPref. getPref
 * opens the file lazily and wipes it when the stored "uid" differs from the uid field. Batch
 * results go through one editor and are applied together.
 */
package com.yy.hago.gamesdk.api

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.yy.hago.gamesdk.interfaces.IHagoBridge
import org.json.JSONObject

data class TokenCache(
    val bridge: IHagoBridge
) {
    val TAG = "TokenCache"
    lateinit var pref: SharedPreferences
    /**
     * Compared in getPref with the stored "uid"; a mismatch clears every cached entry.
     */
    var uid = 0L

    fun getVersion(): String? {
        getPref()
        // Yields "default" before any batch is stored or after a wipe.
        return pref.getString("batch_version", "default")
    }

    fun cacheBatchResult(result: JSONObject) {
        // A missing errcode becomes -2, so nothing is written and only an error is logged.
        val code = result.optInt("errcode", -2)
        if (code != 0) {
            bridge.getLogger()?.e(TAG, "processBatchResult error code $code ${result.optString("errmsg")}")
        } else {
            // Absent versions are stored as "not_found", and that string is sent on the next batch
            // request.
            val version = result.optString("version", "not_found")
            getPref()
            val editor = pref.edit()
            editor.putString("batch_version", version)
            val array = result.optJSONArray("gameData")
            if (array != null) {
                for (i in (0 until array.length())) {
                    val gameData = array.optJSONObject(i)
                    if (gameData != null) {
                        // An entry without "gameId" yields null, and cache() logs and skips it.
                        val gameId = gameData.optString("gameId", null)
                        cache(gameId, gameData.toString(), editor)
                    }
                }
            } else {
                bridge.getLogger()?.d(TAG, "no gameData maybe in cache")
            }
            // One asynchronous apply writes the version and every game entry together.
            editor.apply()
        }
    }

    fun processSingleResult(result: JSONObject): TokenData? {
        val code = result.optString("code", null)
        val openId = result.optString("openid", null)
        if (code != null && openId != null) {
            val data = TokenData(code, openId)
            val submoduleInfo = result.optJSONObject("submoduleInfo")
            if (submoduleInfo != null) {
                val submodules = submoduleInfo.optJSONArray("submodules")
                if (submodules != null && submodules.length() > 0) {
                    for (i in (0 until submodules.length())) {
                        val submodule = submodules.optJSONObject(i)
                        val type = submodule.optInt("id")
                        val domain = submodule.optString("domain")
                        val routeKey = submodule.optString("routeKey")
                        if (domain != null && routeKey != null) {
                            // For example, id 3, domain "a.com" and routeKey "r" give moduleMap[3]
                            // = "a.com/r/". A missing id maps to key 0.
                            data.moduleMap[type] = "$domain/$routeKey/"
                        }
                    }
                }
            }
            val adUnitIdInfo = result.optJSONArray("adUnitIds")
            if (adUnitIdInfo != null && adUnitIdInfo.length() > 0) {
                for (i in (0 until adUnitIdInfo.length())) {
                    // Non-numeric and non-positive entries read as 0 or less and are dropped, so
                    // [5, "x", 0] keeps only 5.
                    val id = adUnitIdInfo.optInt(i, 0)
                    if (id > 0) {
                        data.adUnitIds.add(id)
                    }
                }
            }
            return data
        }
        return null
    }


    /**
     * With no editor the entry is applied at once; with one, the caller owns the final apply.
     */
    fun cache(gameId: String?, tokenStr: String, editor: SharedPreferences.Editor?) {
        if (gameId == null) {
            bridge.getLogger()?.e( TAG, "can't cache gameId is null!")
            return
        }
        if (editor == null) {
            getPref()
            val ed = pref.edit()
            ed.putString("token_json_$gameId", tokenStr).apply()
        } else {
            editor.putString("token_json_$gameId", tokenStr)
        }
    }

    fun get(gameId: String): TokenData? {
        getPref()
        // Yields null both on a miss and when the stored string fails to parse, which is logged.
        val resultStr = pref.getString("token_json_$gameId", null)
        if (resultStr != null) {
            try {
                val resultJson = JSONObject(resultStr)
                return processSingleResult(resultJson)
            } catch (exception: Exception) {
                bridge.getLogger()?.e(TAG, "parse cache to json error $exception")
            }
        }
        return null
    }

    private fun getPref() {
        if (!(::pref.isInitialized)) {
            pref = bridge.getContext().getSharedPreferences("game_sdk_shared_pref",
                Context.MODE_PRIVATE)
        }
        val lastUid = pref.getLong("uid", 0)
        if (lastUid != uid) {
            Log.d("gamesdk", "uid changed clear")
            // clear() runs before putLong in the same edit, so the new uid survives. commit() is
            // synchronous, so the wipe finishes before the caller reads or writes.
            pref.edit().clear().putLong("uid", uid).commit()
        }
    }

}
