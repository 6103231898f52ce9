/*
 * Tests FileUtils and MD5Utils on real files in a JUnit temporary folder. unZip overwrites
 * existing entries, and with its third argument true it also removes files absent from the
 * archive; it returns false for a corrupt or missing archive. deleteFile returns 0 after removing
 * a whole folder tree and non-zero for a missing folder or null. writeBytesToFile replaces or
 * appends, and creates missing parent folders only when asked. fileMd5 returns lowercase hex, or
 * null for a missing file.
 */
package com.yy.hago.gamesdk.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class UtilsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun unZipUnpacksFoldersAndRefusesABrokenZip() {
        val zip = tmp.newFile("game.zip")
        // The archive holds a folder entry "js/" and the file "js/main.js" containing "new".
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("js/"))
            it.putNextEntry(ZipEntry("js/main.js"))
            it.write("new".toByteArray())
        }
        val dest = tmp.newFolder("unzip")
        // The destination starts with an old main.js to be overwritten and other.txt, which is not
        // in the archive.
        File(dest, "js").mkdirs()
        File(dest, "js/main.js").writeText("old")
        File(dest, "other.txt").writeText("other")
        assertTrue(FileUtils.unZip(zip.path, dest.path, false))
        assertEquals("new", File(dest, "js/main.js").readText())
        assertTrue(File(dest, "other.txt").exists())
        // With true, other.txt is gone afterwards, so the destination is cleared, not merged.
        assertTrue(FileUtils.unZip(zip.path, dest.path, true))
        assertFalse(File(dest, "other.txt").exists())
        // Both a non-zip file and a path that does not exist give false rather than an exception.
        assertFalse(FileUtils.unZip(tmp.newFile("broken.zip").apply { writeText("not a zip") }.path, dest.path, false))
        assertFalse(FileUtils.unZip(File(tmp.root, "missing.zip").path, dest.path, false))
    }

    @Test
    fun deleteFileRemovesAFolderWithAllItHolds() {
        val folder = tmp.newFolder("a")
        File(folder, "b/c.txt").apply { parentFile!!.mkdirs(); writeText("c") }
        assertEquals(0, FileUtils.deleteFile(folder))
        assertFalse(folder.exists())
        assertTrue(FileUtils.deleteFile(folder) != 0)
        assertTrue(FileUtils.deleteFile(null) != 0)
    }

    @Test
    fun writeBytesToFileReplacesOrAppendsAndMakesMissingFolders() {
        val file = File(tmp.root, "game/version.json")
        // The folder "game" does not exist, so the write fails unless the fourth argument asks for
        // missing folders. The third argument chooses append: false replaces the version 10 text,
        // and true adds "\n" to it.
        assertFalse(FileUtils.writeBytesToFile(file, "1".toByteArray(), false, false))
        assertTrue(FileUtils.writeBytesToFile(file, "{\"version\":10}".toByteArray(), false, true))
        assertTrue(FileUtils.writeBytesToFile(file, "{\"version\":2}".toByteArray(), false, false))
        assertEquals("{\"version\":2}", file.readText())
        assertTrue(FileUtils.writeBytesToFile(file, "\n".toByteArray(), true, false))
        assertEquals("{\"version\":2}\n", file.readText())
    }

    @Test
    fun fileMd5IsLowerCaseHexOrNull() {
        // This is the MD5 of the three bytes "abc", in lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Utils.fileMd5(tmp.newFile().apply { writeText("abc") }))
        assertNull(MD5Utils.fileMd5(File(tmp.root, "missing")))
    }
}
