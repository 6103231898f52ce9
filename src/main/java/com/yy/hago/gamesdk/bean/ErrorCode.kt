/*
 * Integer error codes kept as compile-time constants in a companion object, numbered from zero.
 */
package com.yy.hago.gamesdk.bean

class ErrorCode {
    companion object {
        const val GAME_ROOT_PATH_NOT_FOUND = 0
        const val UNZIP_ZIP_FAIL = 1 //解压失败
        const val READ_PKGMAINFEST_ERROR = 2 //Manifest错误
        const val WRITE_PKGMAINFEST_ERROR = 3 //Manifest错误
    }
}
