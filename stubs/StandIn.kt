// Stand-in for the ZH Shop backend (zhshop-api, the app-api auth host, shop-api and apk-parser):
// a small HTTP server on 127.0.0.1 that keeps its state in memory, seeded from stubs/seed.json.
// Tests start it once per JVM; it points the app at itself through the zhshop.server setting.
package com.eltetor.zhshop.stub

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors

/** One request, with the path below the service base (e.g. /auth/login). */
class Call(
    val exchange: HttpExchange,
    val method: String,
    val service: String,
    val path: String,
    val params: Map<String, String>,
    val query: Map<String, String>,
    val bytes: ByteArray
) {
    val json: JsonObject by lazy {
        runCatching { JsonParser.parseString(String(bytes, Charsets.UTF_8)).asJsonObject }.getOrElse { JsonObject() }
    }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    /** The signed-in user's id, or null when the bearer token is missing or invalid. */
    val userId: String? by lazy { StandIn.tokens.userOf(header("Authorization")?.removePrefix("Bearer ")?.trim()) }

    fun user(): JsonObject? = userId?.let { StandIn.store.find("users", it) }

    fun str(key: String): String? = json.get(key)?.takeIf { !it.isJsonNull }?.asString

    fun int(key: String, default: Int): Int = query[key]?.toIntOrNull() ?: default
}

/** What a handler answers: a status and a JSON body, or raw bytes. */
class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8", val headers: Map<String, String> = emptyMap())

class Failure(val status: Int, message: String) : RuntimeException(message)

fun ok(data: Any?, message: String = "ok"): Reply = Reply(200, StandIn.gson.toJson(JsonObject().apply {
    addProperty("code", 0)
    addProperty("message", message)
    add("data", StandIn.gson.toJsonTree(data) ?: JsonNull.INSTANCE)
}).toByteArray())

fun fail(status: Int, message: String): Nothing = throw Failure(status, message)

/** A page of a list in the backend's list convention. */
fun page(items: List<JsonElement>, call: Call): JsonObject {
    val page = call.int("page", 1).coerceAtLeast(1)
    val size = call.int("page_size", 20).coerceAtLeast(1)
    return JsonObject().apply {
        add("list", JsonArray().apply { items.drop((page - 1) * size).take(size).forEach { add(it) } })
        addProperty("total", items.size)
        addProperty("page", page)
        addProperty("page_size", size)
    }
}

/** Fixed-width ISO-8601 UTC with milliseconds: the app compares these as strings. */
fun now(): String = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.now())

fun JsonObject.s(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString

/** The in-memory state: the seed's collections, each a list of JSON objects with an "id". */
class Store(seed: JsonObject) {
    val root: JsonObject = seed.deepCopy()
    private var counter = 1000

    fun list(name: String): JsonArray = root.getAsJsonArray(name) ?: JsonArray().also { root.add(name, it) }

    fun all(name: String): List<JsonObject> = list(name).map { it.asJsonObject }

    fun find(name: String, id: String): JsonObject? = all(name).firstOrNull { it.s("id") == id }

    @Synchronized
    fun nextId(prefix: String): String = "$prefix-${++counter}"

    fun add(name: String, item: JsonObject): JsonObject {
        if (item.s("id") == null) item.addProperty("id", nextId(name))
        if (item.s("created_at") == null) item.addProperty("created_at", now())
        list(name).add(item)
        return item
    }
}

object StandIn {
    val gson: Gson = GsonBuilder().serializeNulls().create()
    private val seedFile = File("stubs/seed.json")
    @Volatile lateinit var store: Store
    val tokens = Tokens()
    private val routes = mutableListOf<Triple<String, Regex, (Call) -> Reply>>()
    private var server: HttpServer? = null

    /** Routes of every part of the API; each file of stubs/ adds its own. */
    private fun registerAll() {
        authRoutes()
        reviewRoutes()
        sponsorRoutes()
        notificationRoutes()
        chatRoutes()
        socialRoutes()
        forumRoutes()
        catalogRoutes()
        downloadRoutes()
        leaderboardRoutes()
        developerRoutes()
        updateRoutes()
        homeRoutes()
    }

    fun route(method: String, pattern: String, handler: (Call) -> Reply) {
        val regex = Regex("^" + pattern.replace(Regex("\\{(\\w+)\\}"), "(?<$1>[^/]+)") + "$")
        routes.add(Triple(method, regex, handler))
    }

    /** Starts the server once per JVM and points the app's server setting at it; returns its origin. */
    @Synchronized
    fun start(): String {
        server?.let { return origin(it) }
        registerAll()
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        System.setProperty("zhshop.server", origin(s))
        reset()
        return origin(s)
    }

    private fun origin(s: HttpServer) = "http://127.0.0.1:${s.address.port}"

    /** Back to the seed state, forgetting every token; the seed's {server} is this server's origin. */
    @Synchronized
    fun reset() {
        val seed = seedFile.readText().replace("{server}", server?.let { origin(it) }.orEmpty())
        store = Store(JsonParser.parseString(seed).asJsonObject)
        tokens.clear()
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            dispatch(ex)
        } catch (f: Failure) {
            Reply(f.status, gson.toJson(JsonObject().apply {
                addProperty("code", f.status)
                addProperty("error", f.message)
                addProperty("message", f.message)
            }).toByteArray())
        } catch (t: Throwable) {
            Reply(500, gson.toJson(JsonObject().apply {
                addProperty("code", 500)
                addProperty("error", t.toString())
                addProperty("message", t.toString())
            }).toByteArray())
        }
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.responseHeaders.add("Content-Type", reply.type)
        val length = if (ex.requestMethod == "HEAD" || reply.body.isEmpty()) -1L else reply.body.size.toLong()
        ex.sendResponseHeaders(reply.status, length)
        ex.responseBody.use { if (length > 0) it.write(reply.body) }
    }

    private fun dispatch(ex: HttpExchange): Reply {
        val full = ex.requestURI.rawPath
        // /…/functions/v1/<service>/<path>
        val rest = full.substringAfter("/functions/v1/", "")
        val service = rest.substringBefore('/')
        val path = "/" + rest.substringAfter('/', "")
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }
        val bytes = ex.requestBody.readBytes()
        val method = if (ex.requestMethod == "HEAD") "GET" else ex.requestMethod
        for ((m, regex, handler) in routes) {
            if (m != method) continue
            val match = regex.matchEntire(path) ?: continue
            val names = Regex("\\(\\?<(\\w+)>").findAll(regex.pattern).map { it.groupValues[1] }
            val params = names.associateWith { decode(match.groups[it]!!.value) }
            return handler(Call(ex, method, service, path, params, query, bytes))
        }
        fail(404, "未找到接口 ${ex.requestMethod} $path")
    }

    private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)
}
