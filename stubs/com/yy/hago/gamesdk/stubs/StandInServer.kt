/*
 * Stand-in for the two outside servers that the SDK calls and that can't be had here: the API
 * host (IHagoBridge.getApiHost(), login codes) and the game resource host
 * (GameConfig.gameResourceHost, a game's files). It listens on the loopback address on a free port.
 */
package com.yy.hago.gamesdk.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * Knows the host tokens in [tokens] and serves the files under [resourceFolder]. A game added with
 * [addGame] is listed by the batch answer, and its extras (submoduleInfo, adUnitIds) join its
 * login answers.
 */
class StandInServer(private val resourceFolder: File, private val tokens: Set<String>) {
    private val games = ConcurrentHashMap<String, JSONObject>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The base address, ending in "/": serves both as API host and as resource host. */
    val url: String get() = "http://${server.address.hostString}:${server.address.port}/"

    fun addGame(gameId: String, extras: JSONObject = JSONObject()) {
        games[gameId] = extras
    }

    fun start(): StandInServer {
        server.createContext("/jssdk/hagoToken2code") { answer(it, login(it)) }
        server.createContext("/jssdk/hagoToken2codeBatch") { answer(it, batch(it)) }
        server.createContext("/") { resource(it) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun login(exchange: HttpExchange): JSONObject {
        val query = query(exchange)
        val token = query["token"] ?: ""
        val gameId = query["gameid"] ?: ""
        if (token !in tokens) return refusal()
        val result = loginOf(token, gameId).put("errcode", 0)
        games[gameId]?.let { extras -> extras.keys().forEach { result.put(it, extras.get(it)) } }
        return result
    }

    private fun batch(exchange: HttpExchange): JSONObject {
        val token = query(exchange)["token"] ?: ""
        if (token !in tokens) return refusal()
        val gameData = JSONArray()
        games.keys.sorted().forEach { gameData.put(loginOf(token, it).put("gameId", it)) }
        return JSONObject().put("errcode", 0).put("version", "games-${games.size}").put("gameData", gameData)
    }

    private fun refusal() = JSONObject().put("errcode", 401).put("errmsg", "unknown token")

    /** code and openid follow from the token and the game, so another of either gives others. */
    private fun loginOf(token: String, gameId: String) = JSONObject()
        .put("code", digest("code:$token:$gameId"))
        .put("openid", digest("openid:$token:$gameId"))

    private fun digest(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
        .take(12).joinToString("") { "%02x".format(it) }

    /** "/<gameId>/<md5>/<relativePath>" answers the bytes of "<resourceFolder>/<relativePath>". */
    private fun resource(exchange: HttpExchange) {
        val segments = exchange.requestURI.path.split("/")
        val file = if (segments.size > 3) File(resourceFolder, segments.drop(3).joinToString("/")) else null
        if (file == null || !file.isFile) {
            exchange.sendResponseHeaders(404, -1)
            exchange.close()
            return
        }
        send(exchange, file.readBytes(), "application/octet-stream")
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

    private fun answer(exchange: HttpExchange, body: JSONObject) =
        send(exchange, body.toString().toByteArray(), "application/json")

    private fun send(exchange: HttpExchange, bytes: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
