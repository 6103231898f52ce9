/*
 * Single-method listener told, through an integer state, when manifest loading finishes.
 */
package com.yy.hago.gamesdk.callback

interface OnLoadManifestFinishListener {
    /**
     * 表示加载是否成功
     */
    fun onFinish(state: Int)
}
