package com.yy.hago.gamesdk.interfaces

/**
 * 日志输出封装
 */
interface ILog {
    /**
     * @param tag String    TAG
     * @param log String    日志内容
     */
    fun v(tag: String, log: String)

    /**
     * @param tag String    TAG
     * @param log String    日志内容
     */
    fun d(tag: String, log: String)

    /**
     * @param tag String    TAG
     * @param log String    日志内容
     */
    fun i(tag: String, log: String)

    /**
     * 错误日志
     * @param tag String    TAG
     * @param log String    日志内容
     */
    fun e(tag: String, log: String)
}
