/*
 * Snapshot of the file-loading counters for one game load.
 */
package com.yy.hago.gamesdk.statics

data class GameLoadData(var totalFile:Int,var pkgFileCount:Int,var downFileCount:Int,var downSuccessFileCount:Int,var downFileTotalSize:Long,var isFirstLoad:Int,var nonMainPkgFileCount:Int)
