/*
 * Game SDK contract. init takes a debug flag and the IHagoBridge through which host services are
 * reached, and initConfig takes a GameConfig. The remaining calls preload the game zip, request a
 * token, download and cache files, and report ad unit ids, load data and file lists.
 */
package com.yy.hago.gamesdk.interfaces

import android.content.Context

import com.yy.hago.gamesdk.api.TokenData
import com.yy.hago.gamesdk.bean.GameConfig
import com.yy.hago.gamesdk.statics.GameLoadData

/**
 * 对外接口
 */

interface IGameSdk {
    fun init(debug: Boolean, bridge: IHagoBridge)
    fun initConfig(config: GameConfig)
    fun preLoadGameZip(ctx:Context, callback: ICommonCallback<String>, ext:Any)

    fun requestGameToken(callback: ICommonCallback<TokenData>)
    fun downloadFile(fileUrl: String, tag: Int)
    fun addToCacheList(relativePath: String, persist: Boolean)
    /**
     * Game messages go through either the sync variant, which returns a value, or the async one.
     */
    fun handleGameTypeMessageSync(type:String, msgObj:Map<String, Any>, tag:Int):Any
    fun handleGameTypeMessageAsync(type:String, msgObj:Map<String, Any>, tag:Int)
    fun getAdUnitIds():List<Int>

    fun getGameLoadData():GameLoadData
    fun getNonPkgFile(): List<String>
    fun getAllFile():List<String>
}
