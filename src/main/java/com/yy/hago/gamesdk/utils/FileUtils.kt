package com.yy.hago.gamesdk.utils

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipFile

object FileUtils {

    /**
     * Deletes a file, or a folder with all it holds. Returns 0 on success, -1 when there is
     * nothing to delete and 1 when something could not be deleted.
     */
    @JvmStatic
    fun deleteFile(file: File?): Int {
        if (file == null || !file.exists()) return -1
        return if (file.deleteRecursively()) 0 else 1
    }

    /**
     * Unpacks the local zip at zipPath into destDir, folders included, replacing files already
     * there. With cleanDestDir the folder is emptied first. False for a missing or broken zip.
     */
    @JvmStatic
    fun unZip(zipPath: String, destDir: String, cleanDestDir: Boolean): Boolean {
        val dest = File(destDir)
        try {
            ZipFile(zipPath).use { zip ->
                if (cleanDestDir) dest.deleteRecursively()
                dest.mkdirs()
                for (entry in zip.entries()) {
                    val target = File(dest, entry.name)
                    if (entry.isDirectory) {
                        target.mkdirs()
                        continue
                    }
                    target.parentFile?.mkdirs()
                    zip.getInputStream(entry).use { input ->
                        FileOutputStream(target).use { input.copyTo(it) }
                    }
                }
            }
            return true
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Writes bytes to file, appending when append is set and replacing the whole file otherwise.
     * With createParentDirs missing folders above the file are made. True on success.
     */
    @JvmStatic
    fun writeBytesToFile(file: File, bytes: ByteArray, append: Boolean, createParentDirs: Boolean): Boolean {
        return try {
            if (createParentDirs) file.parentFile?.mkdirs()
            FileOutputStream(file, append).use { it.write(bytes) }
            true
        } catch (e: Exception) {
            false
        }
    }
}
