/*
 * Two constant path prefixes under a shared lianyun_file/ root.
 */
package com.yy.hago.gamesdk.bean

object StaticKey {
    const val FILE_LARGE_DELETE = "lianyun_file/largedelete/"
    const val FILE_DELETE = "lianyun_file/delete/"
}
