package com.yy.hago.gamesdk.remotedebug

/**
 * Records the order in which the game loads its files: each path once, on its first load, with
 * its place in the sequence, written to the remote-debug log.
 */
class FileLoadSequence {
    private var gameResourceHost = ""
    private val loaded = LinkedHashSet<String>()

    /**
     * Starts a new sequence for the given resource host.
     */
    @Synchronized
    fun init(gameResourceHost: String) {
        this.gameResourceHost = gameResourceHost
        loaded.clear()
    }

    @Synchronized
    fun onFileLoad(relativePath: String) {
        if (loaded.add(relativePath)) {
            RemoteGameDebugService.writeLog("file load ${loaded.size} $relativePath $gameResourceHost\n")
        }
    }
}
