/*
 * Declares an empty class that carries no state or behaviour.
 */
package com.yy.hago.gamesdk.remotedebug

class RemoteDebug {
}
