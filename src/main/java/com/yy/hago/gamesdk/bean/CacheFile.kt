/*
 * Describes a cached file by path, md5 and a type constant, and records whether its md5 was
 * checked.
 */
@file:JvmName("CacheFileKt")

package com.yy.hago.gamesdk.bean

data class CacheFile(val path: String, val md5: String, val fileType: Int) {
    /**
     * Declared outside the constructor, so it is left out of equals, hashCode and copy.
     */
    var hasCheckMd5 = false
}

var TYPE_IN_PKG = 0
var TYPE_NORMAL = 1
