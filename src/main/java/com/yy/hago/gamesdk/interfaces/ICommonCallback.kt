/*
 * Generic callback where an error carries an integer code and an optional message.
 */
package com.yy.hago.gamesdk.interfaces

interface ICommonCallback<D> {
    fun onSuccess(data: D)
    fun onError(code: Int, msg: String?)
}
