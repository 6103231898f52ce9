package com.yy.hago.gamesdk.callback

/**
 * Every outcome carries the caller's tag, so one callback can match replies to requests.
 */
interface IFileProcessCallback {
    /**
     * the file exist in manifest, not exist in pkg ,you can call download function
     */
    fun fileInManifestButNotValid(url: String, relativePath: String, filePath: String, code: Int, tag: Int)

    /**
     * the requested file is found in the pkg
     */
    fun fileInPkg(url: String, relativePath: String, tag: Int, hasCache: Boolean)
    /**
     * Only the tag is passed back; no path or url comes with this outcome.
     */
    fun fileNotExistInManifest(tag: Int)

    fun fileExistAndValid(url: String, relativePath: String, filePath: String, tag: Int)
}
