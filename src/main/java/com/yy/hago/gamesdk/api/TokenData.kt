/*
 * Mutable token holder whose fields default to placeholder strings or empty collections, so none
 * starts out null.
 */
package com.yy.hago.gamesdk.api

import java.util.ArrayList
import java.util.HashMap

data class TokenData(
    var code: String = "no_code",
    var openid: String = "no_openid",
    var moduleMap: HashMap<Int, String> = hashMapOf(),
    var adUnitIds: ArrayList<Int> = arrayListOf()
)
