/*
 * Builds a text report of an uncaught exception's stack trace and its direct cause, then logs it
 * and writes it through RemoteGameDebugService.writeLog. It then pauses half a second and hands
 * the crash to the default handler that was set when this instance was created.
 */
package com.yy.hago.gamesdk.remotedebug

import android.util.Log

class TopExceptionHandler : Thread.UncaughtExceptionHandler {

    private val defaultUEH: Thread.UncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(t: Thread, e: Throwable) {
        var arr = e.stackTrace
        // trimIndent drops the leading and trailing blank lines, so this yields the exception text
        // followed by two newlines.
        var report = """
            $e


            """.trimIndent()
        report += "--------- Stack trace ---------\n\n"
        for (i in arr.indices) {
            report += "    " + arr[i].toString() + "\n"
        }
        report += "-------------------------------\n\n"

        report += "--------- Cause ---------\n\n"
        val cause = e.cause
        if (cause != null) {
            report += """
                $cause


                """.trimIndent()
            arr = cause.stackTrace
            for (i in arr.indices) {
                report += "    " + arr[i].toString() + "\n"
            }
        }
        report += "-------------------------------\n\n"

        Log.e("GameSdkExceptionHandler", report)
        RemoteGameDebugService.writeLog(report)
        Thread.sleep(500L)

        defaultUEH.uncaughtException(t, e)
    }
}
