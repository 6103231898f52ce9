/*
 * Tallies how a game's files were obtained during loading. Callers record each file's byte size
 * with putGameLoadFileSize, then its outcome with putGameLoadFileStatus, which updates the
 * counters and name lists. getGameLoadData copies the counters into a GameLoadData snapshot, while
 * the list getters return the live synchronized lists.
 */
package com.yy.hago.gamesdk.statics

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class GameLoadStatistics {

    val TAG = "GameLoadStatistics"

    //文件下载成功
    val GameFileStatusDownSuccess = 1
    //文件已经在main.zip中
    val GameFileStatusInPkg = 2
    //文件 下载失败
    val GameFileStatusDownFail = 3
    //文件已在本地缓存
    val GameFileInCache = 4


    fun putGameLoadFileSize(fileName:String,size:Long) {
        gameLoadFileSizeMap[fileName] = size
    }

    /**
     * Every call counts, so reporting one file twice raises the totals twice and lists the file
     * twice. Example: statuses 2, 1, 4 give total 3, pkg 1, down 1, success 1, nonMain 2 and
     * isFirstLoad 0.
     */
    fun putGameLoadFileStatus(fileName:String,status:Int) {
        allFilesName.add(fileName)
        if (status != GameFileStatusInPkg) {
            noPkgFiles.add(fileName)
        }

        totalFileCount++

        if (status == GameFileStatusInPkg) {
            pkgFileCount++
        }

        if (status == GameFileStatusDownSuccess) {
            nonMainPkgFileCount++
            downFileCount++
            val size = gameLoadFileSizeMap[fileName]
            // Sizes only add up if putGameLoadFileSize ran first for this name; otherwise nothing
            // is added.
            if (size != null) {
                downFileTotalSize += size
            }
            downFileSuccessCount++
        }

        // Failed downloads still count as downloads and add their size, but not to the success
        // count.
        if (status == GameFileStatusDownFail) {
            nonMainPkgFileCount++
            downFileCount++
            val size = gameLoadFileSizeMap[fileName]
            if (size != null) {
                downFileTotalSize += size
            }

        }

        // Any cached file sets isFirstLoad to 0.
        if (status == GameFileInCache) {
            nonMainPkgFileCount++
            isFirstLoad = 0
        }
    }

    private var gameLoadFileSizeMap: ConcurrentHashMap<String, Long> = ConcurrentHashMap()


    private var pkgFileCount = 0
    private var totalFileCount = 0
    private var downFileCount = 0
    private var downFileTotalSize:Long = 0
    private var downFileSuccessCount = 0
    //是否首次加载
    private var isFirstLoad = 1
    //不再main.zip中的文件从网络或者缓存中读取数量
    private var nonMainPkgFileCount = 0

    private var allFilesName = Collections.synchronizedList<String>(mutableListOf())
    fun getAllFileList():List<String> {
        return allFilesName
    }
    private var noPkgFiles = Collections.synchronizedList<String>(mutableListOf())
    fun getNonPkgFile():List<String> {
        return noPkgFiles
    }
    fun getGameLoadData():GameLoadData {
        return GameLoadData(totalFileCount, pkgFileCount, downFileCount, downFileSuccessCount, downFileTotalSize, isFirstLoad, nonMainPkgFileCount)
    }


}
