/*
 * Builds filesystem paths for cached web games and their downloaded resources. Per-game paths sit
 * under a root cache directory that is fetched once from the bridge and then memoized. The bridge
 * must be assigned before the first call; until then every directory helper returns an empty
 * string instead of throwing. Game helpers append gameId/ and gameId/unzip/ to that root. URL
 * helpers strip the scheme and host to get relative paths, which are joined onto gameCachePath or
 * gameResourceHost, both set by callers.
 */
package com.yy.hago.gamesdk.cache

import android.content.Context
import android.text.TextUtils
import com.yy.hago.gamesdk.loger
import com.yy.hago.gamesdk.interfaces.IHagoBridge
import java.io.File
import java.net.URI

/**
 * 游戏路径
 * 游戏整体文件结构:
 * webgame/gameId/unzip/   //整个游戏下载解压目录
 */
object GameFile {
    private const val TAG = "GameFile"
    private const val WEB_GAME = "webgame"
    private const val VERSION_CONFIG = "version.json"
    const val MANIFEST = "manifest.json"
    /**
     * Memoized result of bridge.getCacheDir; once set it is never refreshed, even if the bridge is
     * replaced.
     */
    private var cacheDir: String? = null

    lateinit var bridge: IHagoBridge

    private fun getCacheDir(context: Context): String {
        cacheDir?.let {
            return it
        }
        // Guards against reading an uninitialized lateinit property, which would throw. Nothing is
        // cached here, so a later call can succeed once bridge is set.
        if (!::bridge.isInitialized)return ""
        cacheDir = bridge.getCacheDir(WEB_GAME)
        return cacheDir!!
    }

    @JvmStatic
    fun getGameFileRootDir(ctx: Context, gameId: String): String {
        val parentDir = getCacheDir(ctx)
        // An empty root gives an empty result, so callers test for emptiness instead of receiving
        // a bogus path like "/gameId/".
        return if (!TextUtils.isEmpty(parentDir))
            parentDir + File.separator + gameId + File.separator
        else
            ""
    }

    @JvmStatic
    fun getGameFileUnzipDir(ctx: Context, gameId: String): String {
        val parentDir = getCacheDir(ctx)
        return if (!TextUtils.isEmpty(parentDir))
            parentDir + File.separator + gameId + File.separator + "unzip" + File.separator
        else
            ""
    }

    @JvmStatic
    fun getUnzipPkgFilePath(ctx: Context, gameId: String): String? {
        var parentDir = getGameFileUnzipDir(ctx, gameId)
        return if (!TextUtils.isEmpty(parentDir)) {
            val file = File(parentDir)
            if (file.exists()) {
                // Only the file name's ending is checked. File.list has no guaranteed order, so if
                // several entries end in "pkg", whichever is listed first wins.
                val list = file.list()
                if (list != null && !list.isEmpty()) {
                    for (filePath in list) {
                        if (filePath.endsWith("pkg")) {
                            parentDir += filePath
                            return parentDir
                        }
                    }
                }
            }
            // Reached when the unzip directory is missing or empty, or when nothing in it ends in
            // "pkg".
            null
        } else null
    }

    @JvmStatic
    fun getVersionConfigFile(ctx: Context, gameId: String): String {
        val gameCurrentPath = getGameFileRootDir(ctx, gameId)
        val path: String = if (TextUtils.isEmpty(gameCurrentPath)) {
            ""
        } else {
            gameCurrentPath + VERSION_CONFIG
        }
        loger?.i(TAG, "game version path:$path")
        return path
    }

    @JvmStatic
    fun getManifestConfigFile(ctx: Context, gameId: String): String {
        val gameCurrentPath = getGameFileRootDir(ctx, gameId)
        val path: String = if (TextUtils.isEmpty(gameCurrentPath)) {
            ""
        } else {
            // Equals getGameFileUnzipDir plus MANIFEST, built here from the root path directly.
            gameCurrentPath + "unzip" + File.separator + MANIFEST
        }
        loger?.i(TAG, "game manifest path:$path")
        return path
    }

    /**
     * 获取引擎中传入的文件实际路径,去掉前面的http/https部分
     * 例如：https://xxxxxx/test/AAA.jpg 获取返回 test/AAA.jpg
     */
    @JvmStatic
    fun getFileRelativePathForEngineInputUrl(url: String): String {
        var path = ""
        if (TextUtils.isEmpty(url)) return path
        try {
            val uri: URI = java.net.URI.create(url)
            path = uri.path
            // Drops the leading slash, so "/test/AAA.jpg" becomes "test/AAA.jpg". If the URL has
            // no path, this throws; the exception is caught and path stays "".
            path = path.substring(1)
        } catch (e: Exception) {
            loger?.e(TAG, "parse uri exception!$url")
        }
        loger?.d(
            TAG,
            "getFileRelativePathForEngineInputUrl input url:$url , path:$path"
        )
        return path
    }

    /**
     *  获取缓存时真实下载的文件相对路径（去掉路径的前三段）
     */
    @JvmStatic
    fun getFileRelativePathForReallyDownloadUrl(url: String): String {
        var path = ""
        if (TextUtils.isEmpty(url)) return path
        try {
            val uri: URI = java.net.URI.create(url)
            path = uri.path

            var pattern = ""
            // For the path "/a/b/c/d.png", split gives ["", "a", "b", "c", "d.png"]. Indices 0 to
            // 2 are skipped, leaving "c/d.png".
            val split = path.split(File.separator)
            for (i in split.indices) {
                if (i >= 3) {
                    pattern += split[i]
                    if (i != split.size - 1) {
                        pattern += File.separator
                    }
                }
            }
            path = pattern
        } catch (e: Exception) {
            loger?.e(TAG, "parse uri exception!$url")
        }
        loger?.d(
            TAG,
            "getFileRelativePathForEngineInputUrl input url:$url , path:$path"
        )
        return path
    }

    /**
     * 文件的缓存保存路径
     * relativePath 相对路径
     */
    @JvmStatic
    fun getFileActuallySavePath(relativePath: String): String {
        // Plain concatenation, so gameCachePath must already end with a separator.
        return getDownloadFileCacheDir() + relativePath;
    }


    @JvmStatic
    fun getDownloadFileCacheDir(): String {
        return gameCachePath;
    }

    @JvmStatic
    fun getReallyDownFile(relativePath: String, gameId: String, md5: String): String {
        // Produces host + gameId/md5/relativePath; gameResourceHost must end with a separator for
        // this to form a valid URL.
        return "$gameResourceHost$gameId${File.separator}$md5${File.separator}$relativePath"
    }


    /**
     * Empty until assigned by the caller, so getReallyDownFile yields a bare relative string
     * before then.
     */
    var gameResourceHost: String = ""
    var gameCachePath: String = ""
}
