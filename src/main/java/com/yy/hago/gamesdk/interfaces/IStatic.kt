/*
 * Reports an event by URI and time; ext defaults to an empty mutable map and may be null.
 */
package com.yy.hago.gamesdk.interfaces

interface IStatic {
    fun reportEvent(uri: String, time: Long, returnCode: String, ext:Map<String,Any>?=mutableMapOf())
}
