@file:JvmName("CacheFileKt")

package com.yy.hago.gamesdk.bean

/**
 * Mutable top-level vars, not const, so any caller can reassign these type values at runtime.
 */
var TYPE_IN_PKG = 0
var TYPE_NORMAL = 1
