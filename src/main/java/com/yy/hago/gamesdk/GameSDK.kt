/*
 * Connects a game engine to its host app through an IHagoBridge, answering the engine's "hg."
 * messages and serving game files from a package, a cache or the network. The top-level variables
 * are process-wide and are filled once by the first init. initConfig must then run on the instance
 * before any method guarded by ensureInit. Downloads go through GameZipProcessor and wait in
 * taskCache until its manifest has loaded. Results go either to the bridge's file function and the
 * load statistics, or back to the game through appCallGame under the caller's tag. Calls for
 * "hg.code" and "hg.getSubModule" can block on codeModel.lock until a token arrives or init resets
 * it.
 */
package com.yy.hago.gamesdk

import android.content.Context

import com.yy.hago.gamesdk.api.CodeModel
import com.yy.hago.gamesdk.api.TokenData
import com.yy.hago.gamesdk.bean.GameConfig
import com.yy.hago.gamesdk.cache.GameFile
import com.yy.hago.gamesdk.cache.GameZipProcessor
import com.yy.hago.gamesdk.callback.IFileProcessCallback
import com.yy.hago.gamesdk.callback.OnLoadManifestFinishListener
import com.yy.hago.gamesdk.download.DownloadCallback
import com.yy.hago.gamesdk.interfaces.ICommonCallback
import com.yy.hago.gamesdk.interfaces.IExecutor
import com.yy.hago.gamesdk.interfaces.IGameSdk
import com.yy.hago.gamesdk.interfaces.IHagoBridge
import com.yy.hago.gamesdk.interfaces.ILog
import com.yy.hago.gamesdk.interfaces.IStatic
import com.yy.hago.gamesdk.statics.GameLoadData
import com.yy.hago.gamesdk.statics.GameLoadStatistics
import com.yy.hago.gamesdk.utils.FileUtils

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

import org.json.JSONArray
import org.json.JSONObject

/**
 * Overwritten on every init call, unlike the values below, which only the first init sets.
 */
var isDebug = false
/**
 * Stays null until the first init, which is why every use goes through a safe call.
 */
var loger: ILog?= null
var executor: IExecutor? = null
var statis: IStatic? = null
/**
 * Being top-level, this flag makes the one-time setup run once per process, however many GameSDK
 * instances call init.
 */
var initial = false
/**
 * Assigned only in the first init; reading it before any init throws
 * UninitializedPropertyAccessException.
 */
lateinit var codeModel: CodeModel

class GameSDK : IGameSdk {
    private val TAG = "GameSDK"
    private val gameZipProcessor = GameZipProcessor()
    /**
     * Per-instance flag set by the first initConfig; ensureInit checks it, so each new instance
     * needs its own initConfig.
     */
    private var hasInit = false

    /**
     * Set only by initConfig; handleGameTypeMessageSync reads it without a check, so a message
     * before initConfig throws.
     */
    private lateinit var gameConfig: GameConfig

    lateinit var hagoBridge:IHagoBridge

    /**
     * Every call, including repeat calls, clears the token and wakes all threads waiting in
     * "hg.code" or "hg.getSubModule". Those threads then find no token and return "no_code" or "".
     */
    override fun init(debug: Boolean,bridge: IHagoBridge) {
        isDebug = debug
        hagoBridge = bridge
        if(!initial){
            executor=bridge.getExecutor()
            loger=bridge.getLogger()
            statis=bridge.getStatic()
            loger?.i(TAG,"init isDebug:$isDebug")
            codeModel= CodeModel(bridge)
            GameFile.bridge = bridge
            initial = true
        }
        synchronized(codeModel.lock){
            codeModel.tokenData= null
            codeModel.lock.notifyAll()
        }
    }

    /**
     * Throws NullPointerException while codeModel.tokenData is null, for example right after init
     * cleared it.
     */
    override fun getAdUnitIds(): List<Int> {
        return codeModel.tokenData!!.adUnitIds
    }

    /**
     * Branches that use !! throw when their config field is null. imageResizeParam, gameUrl,
     * roomId and gameInviteInfo answer "" instead. An unknown type returns a new plain Any().
     */
    override fun handleGameTypeMessageSync(
        type: String,
        msgObj: Map<String, Any>,
        tag: Int
    ): Any {
        when (type) {
            "hg.cacheDir" -> {
                return gameConfig.cachePath!!
            }
            "hg.getSystemInfoSync" -> {
                val jsonObj = JSONObject();
                jsonObj.put("brand", gameConfig.systemInfo!!.brand);
                jsonObj.put("model", gameConfig.systemInfo!!.model);
                jsonObj.put("pixelRatio", gameConfig.systemInfo!!.pixelRatio);
                jsonObj.put("screenWidth", gameConfig.systemInfo!!.screenWidth);
                jsonObj.put("screenHeight", gameConfig.systemInfo!!.screenHeight);
                jsonObj.put("windowWidth", gameConfig.systemInfo!!.windowWidth);
                jsonObj.put("windowHeight", gameConfig.systemInfo!!.windowHeight);
                jsonObj.put("statusBarHeight", gameConfig.systemInfo!!.statusBarHeight);
                jsonObj.put("language", gameConfig.systemInfo!!.language);
                jsonObj.put("countryCode", gameConfig.systemInfo!!.countryCode);
                jsonObj.put("env", gameConfig.systemInfo!!.env);
                jsonObj.put("phoneType", gameConfig.systemInfo!!.phoneType);
                // The ext entries are put after the fixed fields, and JSONObject.put replaces an
                // existing key. An ext entry "brand" therefore overrides systemInfo.brand in the
                // result.
                for(item in gameConfig.systemInfoExt!!.entries){
                    jsonObj.put(item.key,item.value)
                }
                return jsonObj.toString();
            }
            "hg.getUserInfo"->{
                var jsonObj = JSONObject();
                jsonObj.put("nickName", gameConfig.user!!.nickName);
                jsonObj.put("avatarUrl", gameConfig.user!!.avatarUrl);
                jsonObj.put("gender", gameConfig.user!!.gender);
                jsonObj.put("country", gameConfig.user!!.country);
                jsonObj.put("province", gameConfig.user!!.province);
                jsonObj.put("city", gameConfig.user!!.city);
                jsonObj.put("language", gameConfig.user!!.language);
                return jsonObj.toString()
            }
            "hg.uid"->{
                return  gameConfig.user!!.uid;
            }
            "hg.imageResizeParam" -> {
                if( gameConfig.imageResizeParam == null){
                    return "";
                }
                return gameConfig.imageResizeParam!!;
            }
            "hg.gameUrl" -> {
                if( gameConfig.gameUrl == null){
                    return "";
                }
                return gameConfig.gameUrl!!;
            }
            "hg.download"->{
                // Only starts the request and returns "" at once. The result reaches the game
                // later as an appCallGame "hg.download" with the same tag. Without a "uri" nothing
                // is started.
                msgObj.get("uri")?.let {
                    downloadFile(it.toString(), tag, manualFileCallback)
                }
                return ""
            }
            "hg.gameId" -> {
                return gameConfig.gameId!!
            }
            "hg.roomId" -> {
                return if( gameConfig.roomId == null){
                    ""
                } else{
                    gameConfig.roomId!!;
                }
            }
            "hg.delete"->{
                // The uri is passed straight on as a relative path; deleteFile resolves it and
                // checks it against the cache directory.
                msgObj.get("uri")?.let {
                    deleteFile(it.toString(), tag)
                }
                return ""
            }
            "hg.gameInviteInfo"-> {
                if( gameConfig.gameInviteInfo == null){
                    return "";
                }
                return gameConfig.gameInviteInfo!!;
            }
            "hg.functionByPass" -> {
                // Each entry becomes one array element, so ["a","b"] is returned as the string
                // ["a","b"].
                var fbObject =JSONArray()
                for(s in gameConfig.functionByPass!!){
                    fbObject.put(s)
                }
                return fbObject.toString()
            }
            "hg.code" -> {
                // wait() releases codeModel.lock while blocked. Because the check is an if, a
                // single notifyAll ends the wait, and a token still null then yields "no_code".
                synchronized(codeModel.lock){
                    if(codeModel.tokenData==null){
                        loger?.i(TAG,"hg.code tokenData is null wait on lock")
                        codeModel.lock.wait();
                        loger?.i(TAG,"hg.code tokenData is null wait on lock end "+codeModel.tokenData?.code)
                    }
                }
                if (codeModel.tokenData != null) {
                    return codeModel.tokenData!!.code;
                }else{
                    return "no_code"
                }
            }
            "hg.openid" -> {
                // Unlike "hg.code", this branch never waits and answers "no_openid" while no token
                // is present.
                if (codeModel.tokenData != null) {
                    return codeModel.tokenData!!.openid;
                }else{
                    return "no_openid"
                }
            }
            "hg.getSubModule" -> {
                synchronized(codeModel.lock){
                    if(codeModel.tokenData==null){
                        loger?.i(TAG,"hg.getSubModule tokenData is null wait on lock")
                        codeModel.lock.wait();
                        loger?.i(TAG,"hg.getSubModule tokenData is null wait on lock end "+codeModel.tokenData?.code)
                    }
                }

                // The id is converted through toString().toInt(), so 3 and "3" both look up
                // moduleMap[3]. A non-numeric id throws NumberFormatException.
                msgObj.get("id")?.let {
                    var address = codeModel.tokenData?.moduleMap?.get(it.toString().toInt())
                    if(address!=null){
                        return address;
                    }
                }
                return ""
            }
            "hg.createObjectByPass" -> {
                var fbObject =JSONArray()
                for(s in gameConfig.createObjectByPass!!){
                    fbObject.put(s)
                }
                return fbObject.toString()
            }
            "hg.apiHost" -> {
                return hagoBridge.getApiHost()
            }
        }
        return Any()
    }

    override fun handleGameTypeMessageAsync(
        type: String,
        msgObj: Map<String, Any>,
        tag: Int,

        ) {
        // Only "hg.download" is handled here; it uses the same manual callback as the sync branch.
        when (type) {
            "hg.download"->{
                downloadFile(msgObj.get("uri").toString(), tag, manualFileCallback)
            }
        }
    }

    /**
     * Public path for engine-driven loads: the engine URL becomes a relative path, and results go
     * to fileProcessCallback, which reports to the bridge's file function rather than to the game.
     */
    override fun downloadFile(fileUrl: String, tag: Int) {
        var relativePath = GameFile.getFileRelativePathForEngineInputUrl(fileUrl);
        downloadFile(relativePath,tag,fileProcessCallback);
    }

    /**
     * Resolves the save path, refuses anything outside the cache directory, and deletes on the
     * executor thread. With a null executor nothing is deleted. A return of 0 from
     * FileUtils.deleteFile only adds a log line.
     */
    private fun deleteFile(relativePath: String, tag:Int){
        val actuallSavePath = GameFile.getFileActuallySavePath(relativePath)
        loger?.d(TAG,"deleteFile actuallSavePath:$actuallSavePath")
        if (!isInsideCacheDir(actuallSavePath)) {
            loger?.e(TAG,"deleteFile path outside cache dir:$actuallSavePath")
            return
        }
        executor?.post(Runnable{
            if(FileUtils.deleteFile(File(actuallSavePath)) == 0){
                loger?.d(TAG,"delete file success:$actuallSavePath");
            }
        })
    }

    /**
     * Both paths are canonicalised so ".." segments and links resolve before comparing. Only a
     * path strictly below the cache root matches; the root itself never does. With no cache root,
     * or on an IOException, the path counts as outside.
     */
    private fun isInsideCacheDir(path: String): Boolean {
        return try {
            val basePath = if (::gameConfig.isInitialized) gameConfig.cachePath ?: "" else ""
            if (basePath.isEmpty()) return false
            val base = File(basePath).canonicalFile
            // Worked example: base /c and path /c/a/b.js. The walk checks /c/a, then /c, which
            // matches. For a path /c itself it starts at / and never meets /c.
            var parent: File? = File(path).canonicalFile.parentFile
            while (parent != null) {
                if (parent == base) {
                    return true
                }
                parent = parent.parentFile
            }
            false
        } catch (e: java.io.IOException) {
            false
        }
    }

    override fun addToCacheList(relativePath: String, persist: Boolean) {
        // The persist flag is not passed on; only the relative path reaches the processor.
        gameZipProcessor.addToCacheList(relativePath);
    }

    private fun downloadFile(uri: String, tag: Int, callback: IFileProcessCallback) {
        ensureInit("downloadFile")
        // Records the uri before the manifest check, so a request is reported even when it is
        // deferred.
        gameConfig.fileLoadSequence?.onFileLoad(uri)
        // The check and the enqueue share mLock with the listener's drain. A request therefore
        // cannot be added after the drain finished and then never be replayed.
        synchronized(mLock){
            // until the manifest is loaded, queue the request and replay it on finish
            if(!gameZipProcessor.isLoadManifestFinish())
            {
                loger?.d(TAG,"cache task! ${uri}");
                // The replay re-enters downloadFile from onFinish while mLock is held; JVM
                // monitors are reentrant, so this does not deadlock.
                taskCache.add(Runnable {
                    downloadFile(uri,tag,callback)
                })
                // Registers the listener at most once per instance, however many requests get
                // queued.
                if(!hasAddListener){
                    hasAddListener = true;
                    gameZipProcessor.registerManifestListener(manifestFinishListener)
                }
                return;
            }
        }
        // Runs outside mLock once the manifest is loaded, so downloads do not serialise on it.
        gameZipProcessor.downloadFile(uri,gameConfig.gameId,tag,callback)
    }

    override fun requestGameToken(callback: ICommonCallback<TokenData>) {
        ensureInit("requestGameToken")
        // Looks the executor up on the bridge again rather than using the top-level one. If the
        // bridge returns null, the request is dropped and the callback is never called.
        var executor = hagoBridge.getExecutor()
        if(executor!=null){
            executor.post(Runnable{
                codeModel.requestCode(gameConfig.gameId,callback)
            })
        }
    }

    override fun getGameLoadData(): GameLoadData {
        // The statistics are filled by the file callbacks below as files resolve, so the result
        // grows while the game loads.
        return gameLoadStatistics.getGameLoadData()
    }

    override fun getNonPkgFile(): List<String> {
        return gameLoadStatistics.getNonPkgFile()
    }

    override fun getAllFile(): List<String> {
        return gameLoadStatistics.getAllFileList()
    }

    override fun preLoadGameZip(
        ctx: Context,
        callback: ICommonCallback<String>,
        ext: Any
    ) {
        ensureInit("preLoadGameZip")
        // Uses the zip path, game id and version from the current gameConfig, so initConfig must
        // have run; ensureInit enforces that.
        gameZipProcessor.processZip(
            ctx, gameConfig.zipPath,
            gameConfig.gameId, gameConfig.version
            , callback
        )
    }

    /**
     * Every call replaces gameConfig, sets the token cache uid and re-initialises
     * fileLoadSequence. Only the first call sets hasInit and the GameFile paths, so GameFile keeps
     * the first config's cachePath and resource host.
     */
    override fun initConfig(config: GameConfig) {
        gameConfig = config
        // Needs codeModel, so init must come first, and config.user must be non-null or this
        // throws.
        codeModel.cache.uid = config.user!!.uid;
        if(gameConfig.fileLoadSequence!= null){
            gameConfig.fileLoadSequence?.init(config.gameResourceHost)
        }
        if (hasInit) {
            loger?.d(TAG,"has init ,return now")
            return
        }
        hasInit = true;
        GameFile.gameCachePath = gameConfig.cachePath
        GameFile.gameResourceHost = gameConfig.gameResourceHost
    }

    private fun ensureInit(method: String) {
        if (!hasInit) {
            // Throws instead of failing quietly, so a caller that skips initConfig gets an error
            // at once.
            throw RuntimeException("can not invoke $method() before init");
        }
    }

    /**
     * Per-instance, so load data and file lists cover only the files this instance resolved.
     */
    private val gameLoadStatistics = GameLoadStatistics();

    /**
     * Guards the manifest check in downloadFile together with taskCache.
     */
    private val mLock: Object = Object()

    private var hasAddListener = false;

    /**
     * Replays queued requests in the order they were added, then empties the queue. The state
     * argument is not consulted.
     */
    private val manifestFinishListener = object : OnLoadManifestFinishListener {
        override fun onFinish(state: Int) {
            synchronized(mLock){
                for(task in taskCache){
                    task.run()
                }
                taskCache.clear()
            }
        }
    }

    /**
     * Reports to the game by tag: progress as current and total, results as "hg.download" with
     * code 0 on success or the downloader's code and message on error.
     */
    private val manualDownloadCallback = object : DownloadCallback {
        override fun onProgress(url: String, current: Long, total: Long, tag: Int) {
            hagoBridge.appCallGame("hg.downloadProgress", tag, mapOf<String, Any?>("current" to current, "total" to total))
        }

        override fun error(url: String, code: Int, msg: String?, tag: Int) {
            loger?.e(TAG,"manualDownloadCallback get file fail, url:${url}, code:${code}, msg:${msg}, tag:${tag}")
            hagoBridge.appCallGame("hg.download", tag, mapOf<String, Any?>("code" to code, "message" to "${msg}"))
        }

        override fun success(url: String, dest: String, tag: Int) {
            val relativePath = GameFile.getFileRelativePathForReallyDownloadUrl(url)
            loger?.d(TAG,"get file success, url:${url}, dest:${dest}, relativeDest:${relativePath} tag:${tag}")
            hagoBridge.appCallGame("hg.download", tag, mapOf<String, Any?>("code" to 0, "message" to "success"))
        }

    }

    private val downloadCallback:DownloadCallback = object :DownloadCallback{
        override fun onProgress(url: String, current: Long, total: Long, tag: Int) {
            // Without a file function the progress is not forwarded, but its size is still
            // recorded below.
            val fileFunction = hagoBridge.getFileFunction()
            if(fileFunction!=null){

                fileFunction.onProgress(url,current,total,tag)
            }

            val relativePath = GameFile.getFileRelativePathForReallyDownloadUrl(url)
            // Called on every progress event, so the stored size is the latest total reported for
            // that relative path.
            gameLoadStatistics.putGameLoadFileSize(relativePath,total)
        }

        override fun error(url: String, code: Int, msg: String?, tag: Int) {
            loger?.e(TAG,"get file fail, url:${url}, code:${code}, msg:${msg}, tag:${tag}")
            var fileFunction = hagoBridge.getFileFunction()
            if(fileFunction!=null){
                fileFunction.onGetFileFail(url,tag,code,msg)
            }

            val relativePath = GameFile.getFileRelativePathForReallyDownloadUrl(url)
            // The fail status is recorded even when no file function exists to be told.
            gameLoadStatistics.putGameLoadFileStatus(relativePath,gameLoadStatistics.GameFileStatusDownFail)
        }

        override fun success(url: String, dest: String, tag: Int) {
            val relativePath = GameFile.getFileRelativePathForReallyDownloadUrl(url)
            loger?.d(TAG,"get file success, url:${url}, dest:${dest}, relativeDest:${relativePath} tag:${tag}")
            // The file function gets the absolute save path derived from the relative path, not
            // the dest reported by the downloader.
            val filePath = GameFile.getFileActuallySavePath(relativePath)
            val fileFunction = hagoBridge.getFileFunction()
            if(fileFunction!=null){
                fileFunction.onGetFileSuccess(url,filePath,tag,false)
            }

            gameLoadStatistics.putGameLoadFileStatus(relativePath,gameLoadStatistics.GameFileStatusDownSuccess)
        }

    }

    /**
     * Answers manual downloads with codes: -1 when the file is not in the manifest, -2 when it is
     * in the main package, 0 when a valid copy is cached. Only the invalid case leads to a real
     * download.
     */
    private val manualFileCallback:IFileProcessCallback = object : IFileProcessCallback {
        override fun fileNotExistInManifest(tag: Int) {
            loger?.e(TAG,"manualDownloadCallback file not in manifest")
            hagoBridge.appCallGame("hg.download", tag, mapOf<String, Any?>("code" to -1, "message" to "file not in game package, can't download"))

        }

        override fun fileInManifestButNotValid(
            url: String,
            relativePath: String,
            filePath: String,
            code: Int,
            tag: Int
        ) {
            val realFilePath = GameFile.getFileActuallySavePath(relativePath)
            loger?.d(TAG,"file not valid or not exist ${code} ,url:${url}, savePath:${realFilePath}")
            var fileFunction = hagoBridge.getFileFunction()
            if(fileFunction!=null){
                // With no file function no download starts, and the game gets no "hg.download"
                // reply for this tag.
                fileFunction.downloadFile(url,realFilePath,manualDownloadCallback,tag)
            }
        }

        override fun fileInPkg(url: String, relativePath: String, tag: Int, hasCache: Boolean) {
            loger?.e(TAG,"manualDownloadCallback fileInPkg ${url}")
            hagoBridge.appCallGame("hg.download", tag, mapOf<String, Any?>("code" to -2, "message" to "file in main game package, can't download"))
        }

        override fun fileExistAndValid(
            url: String,
            relativePath: String,
            filePath: String,
            tag: Int
        ) {
            loger?.d(TAG,"file in cache:$relativePath")
            hagoBridge.appCallGame("hg.download", tag, mapOf<String, Any?>("code" to 0, "message" to "success"))
            gameLoadStatistics.putGameLoadFileStatus(relativePath,gameLoadStatistics.GameFileInCache)
        }

    }

    /**
     * Handles engine-driven loads. Each outcome goes to the bridge's file function when there is
     * one, and from the three outcomes other than "not in manifest" it also reaches the load
     * statistics.
     */
    private val fileProcessCallback : IFileProcessCallback = object :IFileProcessCallback{

        override fun fileNotExistInManifest(tag: Int) {
            loger?.d(TAG,"file not in manifest")
            var fileFunction = hagoBridge.getFileFunction()
            if(fileFunction!=null){
                fileFunction.fileNotInManifest(tag)
            }
        }

        override fun fileInManifestButNotValid(
            url: String,
            relativePath: String,
            filePath: String,
            code: Int,
            tag: Int
        ) {
            val realFilePath = GameFile.getFileActuallySavePath(relativePath)
            loger?.d(TAG,"file not valid or not exist ${code} ,url:${url}, savePath:${realFilePath}")
            var fileFunction = hagoBridge.getFileFunction()
            if(fileFunction!=null){
                // Uses downloadCallback, so the outcome is reported to the file function and
                // recorded in the statistics rather than sent to the game.
                fileFunction.downloadFile(url,realFilePath,downloadCallback,tag)
            }
        }

        override fun fileInPkg(url: String, relativePath: String, tag: Int, hasCache: Boolean) {
            var fileFunction = hagoBridge.getFileFunction()
            if(fileFunction!=null){
                // For a packaged file the relative path is passed where other branches pass an
                // absolute one, together with the processor's hasCache flag.
                fileFunction.onGetFileSuccess(url,relativePath,tag,hasCache)
            }
            gameLoadStatistics.putGameLoadFileStatus(relativePath,gameLoadStatistics.GameFileStatusInPkg)
        }

        override fun fileExistAndValid(
            url: String,
            relativePath: String,
            filePath: String,
            tag: Int
        ) {
            loger?.d(TAG,"file in cache:$relativePath")
            var fileFunction = hagoBridge.getFileFunction()
            if(fileFunction!=null){
                // Always passes true for the cache flag, since the file was found valid on disk.
                fileFunction.onGetFileSuccess(url,filePath,tag,true)
            }
            gameLoadStatistics.putGameLoadFileStatus(relativePath,gameLoadStatistics.GameFileInCache)
        }

    }

    /**
     * A CopyOnWriteArrayList, so the drain in onFinish iterates a snapshot while requests are
     * added under mLock.
     */
    private val taskCache:CopyOnWriteArrayList<Runnable> = CopyOnWriteArrayList()

}
