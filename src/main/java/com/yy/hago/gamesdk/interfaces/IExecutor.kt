/*
 * Runs runnables on the main thread or a background thread, after a delay, and removes posted
 * runnables.
 */
package com.yy.hago.gamesdk.interfaces

interface IExecutor {
    /**
     * 切到主线程执行
     * @param runnable
     */
    fun postToMain(runnable: Runnable)

    /**
     * 切到异步线程执行，可以是Task线程池
     * @param runnable
     */
    fun post(runnable: Runnable)

    fun postDelayed(time: Long, runnable: Runnable)

    fun remove(runnable: Runnable)
}
