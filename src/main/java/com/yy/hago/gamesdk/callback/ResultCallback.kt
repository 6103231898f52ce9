/*
 * Generic callback that delivers either a typed result or an error message with its exception.
 */
package com.yy.hago.gamesdk.callback

interface ResultCallback<T> {
    fun success(result: T)
    fun error(message: String, exception: Exception)
}
