package com.yy.hago.gamesdk.bean

data class CacheFile(val path: String, val md5: String, val fileType: Int) {
    /**
     * Declared outside the constructor, so equals, hashCode and copy ignore it, and copies start
     * unchecked.
     */
    var hasCheckMd5 = false
}
