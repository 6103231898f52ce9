package com.yy.hago.gamesdk.utils

import java.io.File
import java.security.MessageDigest

object MD5Utils {

    /**
     * The file's MD5 in lower-case hex, as the manifest's md5 fields hold it; null when the file
     * can't be read.
     */
    @JvmStatic
    fun fileMd5(file: File): String? {
        return try {
            MessageDigest.getInstance("MD5").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            null
        }
    }
}
