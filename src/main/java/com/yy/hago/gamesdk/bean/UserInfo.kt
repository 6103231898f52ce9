/*
 * Read-only profile of the player, passed into GameConfig as user.
 */
package com.yy.hago.gamesdk.bean

class UserInfo(
    val nickName:String,
    val avatarUrl:String,
    val gender:Int,
    val country:String,
    val province:String,
    val city:String,
    val language:String,
    val uid:Long
){

}
