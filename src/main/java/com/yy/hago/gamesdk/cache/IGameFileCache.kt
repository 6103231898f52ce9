/*
 * Declares IGameFileCache, an interface with no members to implement.
 */
package com.yy.hago.gamesdk.cache

interface IGameFileCache {

}
