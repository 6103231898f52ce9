/*
 * Unpacks a game's zip package, keeps a map of the files its manifest lists, and answers lookups
 * for single files. processZip does its work on executor. It reads the stored version and reuses
 * the unpacked package when the version and files match. Otherwise it saves the old manifest into
 * oldFiles, unzips, reports the package path, merges the new manifest into cacheFile, rewrites the
 * version file and deletes files whose md5 or type changed. The state goes from idle to loading
 * and then to finish or fail, and reaching finish or fail notifies and clears the registered
 * listeners. downloadFile relies on cacheFile, so callers wait through registerManifestListener or
 * isLoadManifestFinish.
 */
package com.yy.hago.gamesdk.cache

import android.content.Context
import android.text.TextUtils
import com.yy.hago.gamesdk.executor
import com.yy.hago.gamesdk.loger
import com.yy.hago.gamesdk.statis
import com.yy.hago.gamesdk.bean.CacheFile
import com.yy.hago.gamesdk.bean.ErrorCode
import com.yy.hago.gamesdk.bean.StaticKey
import com.yy.hago.gamesdk.bean.TYPE_IN_PKG
import com.yy.hago.gamesdk.bean.TYPE_NORMAL
import com.yy.hago.gamesdk.callback.IFileProcessCallback
import com.yy.hago.gamesdk.callback.OnLoadManifestFinishListener
import com.yy.hago.gamesdk.interfaces.ICommonCallback
import com.yy.hago.gamesdk.utils.FileUtils
import com.yy.hago.gamesdk.utils.MD5Utils
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class GameZipProcessor {
    val TAG = "GameZipProcessor"

    /**
     * The states are distinct bit values (1, 2, 4, 8), but they are only ever compared by equality
     * and never combined.
     */
    private val state_idle = 1
    private val state_loading = state_idle shl 1
    private val state_loading_fail = state_idle shl 2
    private val state_loading_finish = state_idle shl 3

    private var currentState = state_idle

    private val mLock = Object()

    /**
     * Maps each relative path to a CacheFile, built from merged manifests and from addToCacheList,
     * and downloadFile reads it.
     */
    private val cacheFile = HashMap<String, CacheFile>()
    /**
     * Holds the manifest as it stood before the latest unzip; cacheOldFile fills it and
     * deleteUselessFile compares it and clears it.
     */
    private val oldFiles = hashMapOf<String, CacheFile>()

    private val listeners = HashSet<OnLoadManifestFinishListener>()
    /**
     * oldVersion and newVersion are used only to build the key of the large-deletion stat event.
     */
    private var oldVersion = 0
    private var newVersion = 0

    /**
     * Listeners are notified and cleared only on the two end states, so each registration fires at
     * most once; moving to idle or loading just stores the value.
     */
    private fun setCurrentState(value: Int) {
        currentState = value
        if (value == state_loading_finish || value == state_loading_fail) {
            synchronized(mLock) {
                for (item in listeners) {
                    item.onFinish(value)
                }
                listeners.clear()
            }
        }
    }

    private val mainfestName = "yymanifest.json"

    /**
     * Once loading has finished, later calls return the package path at once. While loading, a
     * call returns without ever invoking its finishCallback. onSuccess fires as soon as the
     * package file is in place, before the manifest is merged.
     */
    fun processZip(ctx: Context, path: String, gameId: String, version: Int, finishCallback: ICommonCallback<String>) {
        if (currentState == state_loading_finish) {
            loger?.i(TAG, "processZip success")
            val unzipFilePath = GameFile.getUnzipPkgFilePath(ctx, gameId)
            finishCallback.onSuccess(unzipFilePath!!)
            return
        }

        if (currentState == state_loading) {
            loger?.i(TAG, "processZip is running")
            return
        }
        // The state is set before posting, so a second call made before the task starts already
        // sees loading.
        setCurrentState(state_loading)
        executor?.post {
            loger?.i(TAG, "start processZip file")
            val tempZipDir = GameFile.getGameFileRootDir(ctx, gameId)
            if (TextUtils.isEmpty(tempZipDir)) {
                loger?.e(TAG, "processZip end, root dir is empty")
                setCurrentState(state_loading_fail)
                finishCallback.onError(ErrorCode.GAME_ROOT_PATH_NOT_FOUND, "game root path not valid")
                return@post
            }

            val versionFilePath = GameFile.getVersionConfigFile(ctx, gameId)
            val versionFile = File(versionFilePath)
            // A missing, empty or malformed version file leaves 0 here, which forces a fresh unzip
            // unless the requested version is also 0.
            var currentVersion = 0
            if (versionFile.exists()) {
                val content = versionFile.readBytes().toString(Charsets.UTF_8)
                loger?.d(TAG, "version content :$content")
                if (!TextUtils.isEmpty(content)) {
                    try {
                        val json = JSONObject(content)
                        currentVersion = json.optInt("version")
                    } catch (e: Exception) {
                        loger?.e(TAG, "parse version config exception $e")
                    }
                }
            } else {
                loger?.i(TAG, "version file not exist")
            }

            val manifestFile = File(GameFile.getManifestConfigFile(ctx, gameId))
            val dest = GameFile.getGameFileUnzipDir(ctx, gameId)
            val pkgFilePath = GameFile.getUnzipPkgFilePath(ctx, gameId)
            var gamePkgFile: File? = null
            if (pkgFilePath != null) {
                gamePkgFile = File(pkgFilePath)
            } else {
                loger?.e(TAG, "pkgfile is not a pkg!!!")
            }

            // same version already unpacked: reuse it
            if (currentVersion == version && gamePkgFile != null && gamePkgFile.exists() && versionFile.exists() && manifestFile.exists()) {
                loger?.i(TAG, "currentVersion $currentVersion, input: $version, return!, files:${getFileListLog(dest)}")
                finishCallback.onSuccess(pkgFilePath!!)
                // The merge here sets the finish state and notifies listeners; no version rewrite
                // or cleanup is needed because nothing was unpacked.
                processManifestFile(ctx, gameId, manifestFile, null)
                return@post
            }

            // This callback runs after the new manifest is merged and the finish state is set. The
            // version rewrite and the cleanup are posted as a further task, so listeners can see
            // finish before the version file is updated.
            val newManifestCallback = object : ICommonCallback<JSONArray> {
                override fun onSuccess(data: JSONArray) {
                    executor?.post {
                        updateVersionFile(ctx, gameId, version)
                        deleteUselessFile()
                    }
                }

                override fun onError(code: Int, msg: String?) {
                    // By this point finishCallback has already received success, so a bad new
                    // manifest shows up only through the failed state.
                    setCurrentState(state_loading_fail)
                }
            }

            // The old manifest is read before unZip overwrites it, so deleteUselessFile can compare.
            cacheOldFile(ctx, gameId)
            // Only the package file is removed here; the other files under dest are left for
            // deleteUselessFile to compare and prune.
            FileUtils.deleteFile(gamePkgFile)

            if (FileUtils.unZip(path, dest, false)) {
                // The versions are recorded only after a successful unzip, and they label any
                // large deletion later.
                oldVersion = currentVersion
                newVersion = version
                loger?.i(TAG, "unzip file success!!!, path:$path, tempZipDir:$dest, files:${getFileListLog(dest)}")
                val unzipFilePath = GameFile.getUnzipPkgFilePath(ctx, gameId)
                if (unzipFilePath != null) {
                    finishCallback.onSuccess(unzipFilePath)
                    // With no file passed in, the manifest is read from its configured path, which
                    // now holds the freshly unzipped copy.
                    processManifestFile(ctx, gameId, null, newManifestCallback)
                    return@post
                } else {
                    setCurrentState(state_loading_fail)
                    finishCallback.onError(ErrorCode.UNZIP_ZIP_FAIL, "unzip file fail:$unzipFilePath")
                }
            } else {
                loger?.e(TAG, "unzip file fail!! zipfile:$path,dest:$dest")
                setCurrentState(state_loading_fail)
                finishCallback.onError(ErrorCode.UNZIP_ZIP_FAIL, "unzip file fail:$path")
            }
        }
    }

    /**
     * Lists the top-level names in the directory, one per line, for logging only; it does not
     * recurse, and it returns an empty string when the directory is missing.
     */
    private fun getFileListLog(tempZipDir: String?): String {
        val files = File(tempZipDir!!)
        var fileLog = ""
        if (files.exists()) {
            files.list()!!.forEach { name ->
                fileLog += "$name\n"
            }
        }
        return fileLog
    }

    private fun deleteUselessFile() {
        // On a first install there is no old manifest, so oldFiles is empty and nothing is
        // deleted; this early return also leaves oldFiles uncleared.
        if (oldFiles.size <= 0 || cacheFile.size <= 0) {
            loger?.e(TAG, "some file is empty!!!old:${oldFiles.size}, new:${cacheFile.size} ")
            return
        }
        val deleteFile = mutableListOf<String>()
        // keep old files whose md5 and type are unchanged in the new manifest
        oldFiles.forEach { entry ->
            val tempItem = cacheFile[entry.key]
            // Example: old "a.js" with md5 X and new "a.js" with md5 Y is deleted, a path absent
            // from the new manifest is deleted, and a path with the same md5 and fileType is kept.
            if (tempItem == null || tempItem.md5 != entry.value.md5 || tempItem.fileType != entry.value.fileType) {
                deleteFile.add(entry.key)
            }
        }
        loger?.i(TAG, "delete old file size:${deleteFile.size}")
        oldFiles.clear()
        // When 50 or more files are deleted, an event is reported whose key ends in the versions,
        // such as "3-4", with the count as its value.
        if (deleteFile.size >= 50) {
            statis?.reportEvent("${StaticKey.FILE_LARGE_DELETE}${oldVersion}-${newVersion}", System.currentTimeMillis(), "${deleteFile.size}", null)
        }
        deleteFile.forEach { relativePath ->
            loger?.i(TAG, "delete old file:$relativePath")
            // The delete path is resolved from the relative path alone; gameId is not passed.
            FileUtils.deleteFile(File(GameFile.getFileActuallySavePath(relativePath)))

        }
        loger?.i(TAG, "delete old file finish!!!")
    }

    /**
     * Reads the manifest already on disk with merge off, so cacheFile and the state are untouched.
     * The call is synchronous, so oldFiles is filled before unZip replaces the manifest. A missing
     * or unparsable manifest only logs and adds nothing.
     */
    private fun cacheOldFile(ctx: Context, gameId: String) {
        val callback = object : ICommonCallback<JSONArray> {
            override fun onSuccess(data: JSONArray) {
                loger?.i(TAG, "cache old game file success,data size:${data.length()}")
                oldFiles.putAll(parseCacheFileMap(data))
            }

            override fun onError(code: Int, msg: String?) {
                loger?.i(TAG, "cache old game file error,code:$code, msg:$msg")
            }

        }
        loger?.i(TAG, "cache old game file start")
        processManifestFile(ctx, gameId, null, callback, false)
        loger?.i(TAG, "cache old game file end")
    }

    private fun updateVersionFile(ctx: Context, gameId: String, currentVersion: Int) {
        // Writes {"version":N}, the same key that processZip reads back through optInt.
        val content = JSONObject().put("version", currentVersion).toString()
        val contentBuffer = content.toByteArray(Charsets.UTF_8)
        FileUtils.writeBytesToFile(File(GameFile.getVersionConfigFile(ctx, gameId)), contentBuffer, false, false)
    }

    /**
     * A given manifest file is used as is; otherwise its path must be non-empty and the file must
     * exist. With merge, entries are merged into cacheFile without clearing it, and the finish
     * state is set before callback.onSuccess; without it the manifest is only read. A parse error
     * reaches the callback, after setting the failed state with merge.
     */
    private fun processManifestFile(ctx: Context, gameId: String, mF: File?, callback: ICommonCallback<JSONArray>?, merge: Boolean = true) {
        loger?.d(TAG, "start processManifestFile")
        val manifestFile: File
        if (mF == null) {
            val manifestPath = GameFile.getManifestConfigFile(ctx, gameId)
            if (TextUtils.isEmpty(manifestPath)) {
                loger?.e(TAG, "processManifestFile fail, manifest Path:$manifestPath")
                callback?.onError(ErrorCode.GAME_ROOT_PATH_NOT_FOUND, "path empty")
                return
            }
            manifestFile = File(manifestPath)
            if (!manifestFile.exists()) {
                loger?.e(TAG, "processManifestFile fail, manifest file not exist:$manifestPath")
                callback?.onError(0, "manifest file not exist")
                return
            }
        } else {
            manifestFile = mF
        }

        // Reading the file sits outside the try; only JSON parsing and map building are caught.
        val manifestJson = manifestFile.readBytes().toString(Charsets.UTF_8)
        try {
            val json = JSONArray(manifestJson)
            if (merge) {
                // Entries with the same path are replaced by the newly parsed CacheFile objects,
                // and paths missing from this manifest stay in the map.
                cacheFile.putAll(parseCacheFileMap(json))
                setCurrentState(state_loading_finish)
            }
            loger?.d(TAG, "end processManifestFile")
            callback?.onSuccess(json)
        } catch (e: Exception) {
            loger?.e(TAG, "parse manifest json exception:$manifestJson")
            if (merge) setCurrentState(state_loading_fail)
            callback?.onError(1, "parse manifest json exception:$manifestJson")
        }
    }

    /**
     * Builds a map keyed by path. An entry with an empty or missing path or md5 is skipped, a
     * repeated path keeps the last entry, and a missing fileType becomes 0. A non-object element
     * throws, which the caller's try catches.
     */
    private fun parseCacheFileMap(manifest: JSONArray): HashMap<String, CacheFile> {
        val cacheFileCache = HashMap<String, CacheFile>()
        if (manifest.length() > 0) {
            for (item in 0 until manifest.length()) {
                val jsonObject = manifest.getJSONObject(item)
                val path = jsonObject.optString("path")
                val md5 = jsonObject.optString("md5")
                val fileType = jsonObject.optInt("fileType")
                if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(md5)) {
                    cacheFileCache[path] = CacheFile(path, md5, fileType)
                }
            }
        }
        return cacheFileCache
    }

    /**
     * A failed load also counts as finished, so true does not mean that cacheFile is filled.
     */
    fun isLoadManifestFinish(): Boolean {
        return currentState == state_loading_fail || currentState == state_loading_finish
    }

    /**
     * Marks a path as known and already verified, with the literal md5 "null" and the normal type,
     * so downloadFile reports it as existing and valid without hashing it.
     */
    fun addToCacheList(relativePath: String) {
        val cf = CacheFile(relativePath, "null", TYPE_NORMAL)
        cf.hasCheckMd5 = true
        cacheFile[relativePath] = cf
    }

    /**
     * Sorts a path into one of four outcomes: not in the manifest, inside the package, on disk and
     * valid, or listed but missing or invalid. Each outcome calls the matching callback with tag.
     */
    fun downloadFile(relatePath: String, gameId: String, tag: Int, callback: IFileProcessCallback) {
        if (TextUtils.isEmpty(relatePath)) {
            callback.fileNotExistInManifest(tag)
            return
        }

        val currentFile = cacheFile[relatePath]
        if (currentFile == null) {
            callback.fileNotExistInManifest(tag)
        } else {
            val reallyUrl = GameFile.getReallyDownFile(relatePath, gameId, currentFile.md5)
            if (currentFile.fileType == TYPE_IN_PKG) {
                loger?.d(TAG, "file in pkg $relatePath" + ", md5:${currentFile.md5}, tag:$tag")
                callback.fileInPkg(reallyUrl, relatePath, tag, false)
            } else {
                val filePath = GameFile.getFileActuallySavePath(relatePath)
                // A successful hash is remembered on the entry, so each file is hashed at most
                // once until a new manifest replaces the entry.
                if (currentFile.hasCheckMd5) {
                    loger?.d(TAG, "file Exist And Valid $relatePath" + ", md5:${currentFile.md5}, tag:$tag")
                    callback.fileExistAndValid(reallyUrl, relatePath, filePath, tag)
                } else {
                    val file = File(filePath)
                    if (file.exists()) {
                        val md5 = MD5Utils.fileMd5(file)
                        // An empty hash or a mismatch deletes the file and reports reason 0; a
                        // file missing from disk reports reason 1 below.
                        if (!TextUtils.isEmpty(md5) && md5 == currentFile.md5) {
                            currentFile.hasCheckMd5 = true
                            loger?.d(TAG, "file Exist And check valid $relatePath" + ", md5:${currentFile.md5}, tag:$tag")
                            callback.fileExistAndValid(reallyUrl, relatePath, filePath, tag)
                        } else {
                            loger?.e(TAG, "md5 not match !! relatePath:$relatePath, file:$md5 ,manifest:${currentFile.md5}")
                            FileUtils.deleteFile(file)
                            callback.fileInManifestButNotValid(reallyUrl, relatePath, filePath, 0, tag)
                        }
                    } else {
                        loger?.i(TAG, "file in mainfest but not Exist " + "url:$relatePath" + ", md5:${currentFile.md5}, tag:$tag")
                        callback.fileInManifestButNotValid(reallyUrl, relatePath, filePath, 1, tag)
                    }
                }
            }
        }
    }

    /**
     * Holding mLock keeps registration from interleaving with notification. After finish or fail,
     * the listener is called at once with the current state and is not stored.
     */
    fun registerManifestListener(listener: OnLoadManifestFinishListener) {
        synchronized(mLock) {
            if (!isLoadManifestFinish()) {
                if (!listeners.contains(listener)) {
                    listeners.add(listener)
                }
            } else {
                listener.onFinish(currentState)
            }
        }
    }
}
