/*
 * Holds the settings for one game: its zip source and extraction path, resource host, player and
 * device info, and optional room, URL, HTTP client and invite data.
 */
package com.yy.hago.gamesdk.bean

import android.content.Context
import com.yy.hago.gamesdk.remotedebug.FileLoadSequence
import okhttp3.OkHttpClient

/**
 * All fields are var; the two by-pass lists and systemInfoExt start empty when not given.
 */
data class GameConfig(
    var zipPath:String,// 游戏zip包路径 本地或者路径  ？远程地址
    var gameId:String,
    var version:Int,
    var cachePath:String,// 游戏执行后需要解压到sdcard的路径
    var gameResourceHost:String,// 游戏的资源host,以"/"结尾的ip地址 例(http://127.0.0.1:1234/)
    var user:UserInfo,
    var systemInfo:SystemInfo,
    var fileLoadSequence: FileLoadSequence?,
    var context:Context,
    var roomId:String?,
    var gameUrl:String?,
    var okHttpClient: OkHttpClient?,
    var imageResizeParam: String?,
    var gameInviteInfo: String?,
    var createObjectByPass: MutableList<String> = mutableListOf(),
    var functionByPass: MutableList<String> = mutableListOf(),
    var systemInfoExt: Map<String,Any?> = HashMap()
)
