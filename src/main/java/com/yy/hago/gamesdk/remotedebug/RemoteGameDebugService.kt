package com.yy.hago.gamesdk.remotedebug

import android.util.Log
import com.yy.hago.gamesdk.cache.GameFile
import java.io.File

/**
 * Keeps the remote-debug log: a file in the cache directory that the SDK's bridge gives.
 */
object RemoteGameDebugService {
    private const val TAG = "RemoteGameDebugService"
    private const val LOG_DIR = "remotedebug"
    private const val LOG_FILE = "remote_debug.log"

    /**
     * Appends log to the log file. Before the SDK has a bridge nothing is written; it never
     * throws, because it runs inside the crash handler too.
     */
    @JvmStatic
    fun writeLog(log: String) {
        try {
            val dir = File(GameFile.bridge.getCacheDir(LOG_DIR))
            dir.mkdirs()
            File(dir, LOG_FILE).appendText(log)
        } catch (e: Exception) {
            Log.e(TAG, "writeLog fail $e")
        }
    }
}
