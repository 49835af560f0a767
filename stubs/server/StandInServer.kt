/*
 * Stand-in for the app's server (the real one cannot be had here): a small HTTP server on the JDK's
 * com.sun.net.httpserver, listening on 127.0.0.1. It pairs devices with the one pairing code it is
 * started with, checks the bearer tokens it issued, and does the work of each endpoint from what the
 * app sent, keeping its state in memory or in a folder. Tests start it in their own JVM; the README's
 * start command runs main(). Endpoints live in one file per area (UploadRoutes.kt, TranscriptRoutes.kt,
 * SpeakerRoutes.kt, AiRoutes.kt, AppInfoRoutes.kt), each registered from ROUTE_AREAS.
 */
package com.ixrator.card.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Every area's endpoints; each area registers its routes on the server. */
val ROUTE_AREAS: List<(StandInServer) -> Unit> = listOf(
    ::uploadRoutes,
    ::transcriptRoutes,
    ::speakerRoutes,
    ::aiRoutes,
    ::appInfoRoutes,
)

class StandInServer(val pairingCode: String, stateDir: File? = null) {
    /** Everything the server knows; handlers run one at a time while holding it. */
    val state = StandInState(stateDir)

    private class Route(val method: String, val parts: List<String>, val auth: Boolean, val handler: (Request) -> Reply)

    private val routes = mutableListOf<Route>()
    private var http: HttpServer? = null
    private var executor: ExecutorService? = null

    init {
        ROUTE_AREAS.forEach { it(this) }
    }

    /**
     * Registers [handler] for [method] and [pattern] ("/uploads/{uploadId}/chunks"; a `{name}` part
     * matches one path part and is read with [Request.param]). With [auth] the request must carry a
     * bearer token that pairing issued; [Request.deviceId] is then its device. A later registration
     * of the same method and pattern takes the place of the earlier one.
     */
    fun route(method: String, pattern: String, auth: Boolean = true, handler: (Request) -> Reply) {
        val parts = pattern.trim('/').split('/')
        routes.removeAll { it.method == method.uppercase() && it.parts == parts }
        routes += Route(method.uppercase(), parts, auth, handler)
    }

    val port: Int get() = http?.address?.port ?: error("not started")
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** Listens on 127.0.0.1 at [port] (0: a free port). */
    fun start(port: Int = 0): StandInServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val pool = Executors.newSingleThreadExecutor { r -> Thread(r, "stand-in-server").apply { isDaemon = true } }
        server.executor = pool
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        server.start()
        http = server
        executor = pool
        return this
    }

    fun stop() {
        http?.stop(0)
        executor?.shutdownNow()
        http = null
        executor = null
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            dispatch(exchange)
        } catch (e: HttpError) {
            errorReply(e.status, e.code, e.detail)
        } catch (e: Exception) {
            errorReply(500, "INTERNAL", e.toString())
        }
        reply.headers.forEach { (k, v) -> exchange.responseHeaders.set(k, v) }
        if (reply.contentType != null) exchange.responseHeaders.set("Content-Type", reply.contentType)
        if (reply.status == 204 || reply.status == 304) {
            exchange.sendResponseHeaders(reply.status, -1)
        } else {
            exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (reply.body.isNotEmpty()) exchange.responseBody.write(reply.body)
        }
    }

    private fun dispatch(exchange: HttpExchange): Reply {
        val method = exchange.requestMethod.uppercase()
        val parts = (exchange.requestURI.rawPath ?: "/").trim('/').split('/').map { decodePath(it) }
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            val eq = it.indexOf('=')
            if (eq < 0) decodeQuery(it) to "" else decodeQuery(it.substring(0, eq)) to decodeQuery(it.substring(eq + 1))
        }
        val matching = routes.mapNotNull { r -> match(r.parts, parts)?.let { r to it } }
        if (matching.isEmpty()) throw HttpError(404, "NOT_FOUND", "no endpoint for ${exchange.requestURI.path}")
        val (route, params) = matching.firstOrNull { it.first.method == method }
            ?: throw HttpError(405, "METHOD_NOT_ALLOWED", "$method not allowed on ${exchange.requestURI.path}")
        val body = exchange.requestBody.readBytes()
        return synchronized(state) {
            val deviceId = if (route.auth) authenticate(exchange.requestHeaders.getFirst("Authorization")) else null
            val request = Request(method, params, query, exchange.requestHeaders.mapKeys { it.key.lowercase() }, body, deviceId)
            val reply = route.handler(request)
            if (method != "GET") state.save()
            reply
        }
    }

    private fun authenticate(header: String?): String {
        val token = header?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
        if (token.isNullOrEmpty()) throw HttpError(401, "UNAUTHORIZED", "missing bearer token")
        val device = state.table(StandInState.DEVICES).values.firstOrNull { it.optString("accessToken") == token }
            ?: throw HttpError(401, "UNAUTHORIZED", "unknown or revoked token")
        return device.getString("deviceId")
    }

    private fun match(pattern: List<String>, parts: List<String>): Map<String, String>? {
        if (pattern.size != parts.size) return null
        val params = HashMap<String, String>()
        for (i in pattern.indices) {
            val p = pattern[i]
            if (p.startsWith("{") && p.endsWith("}")) {
                if (parts[i].isEmpty()) return null
                params[p.substring(1, p.length - 1)] = parts[i]
            } else if (p != parts[i]) {
                return null
            }
        }
        return params
    }

    private fun decodePath(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8)
    private fun decodeQuery(s: String): String = URLDecoder.decode(s, Charsets.UTF_8)
}

/** One request as a handler sees it. Header names are lower case. */
class Request(
    val method: String,
    val params: Map<String, String>,
    val query: Map<String, String>,
    val headers: Map<String, List<String>>,
    val body: ByteArray,
    /** The paired device whose token came with the request; null on routes without auth. */
    val deviceId: String?,
) {
    fun param(name: String): String = params[name] ?: error("no path parameter $name")
    fun header(name: String): String? = headers[name.lowercase()]?.firstOrNull()

    /** The body as a JSON object; a body that is not one is answered 400 VALIDATION_FAILED. */
    fun json(): JSONObject {
        val text = String(body, Charsets.UTF_8)
        if (text.isBlank()) return JSONObject()
        return try {
            JSONObject(text)
        } catch (e: JSONException) {
            throw HttpError(400, "VALIDATION_FAILED", "body is not a JSON object")
        }
    }
}

class Reply(
    val status: Int,
    val body: ByteArray = ByteArray(0),
    val contentType: String? = null,
    val headers: Map<String, String> = emptyMap(),
)

/** Thrown by a handler to answer with [status] and a body `{"code", "detail"}`. */
class HttpError(val status: Int, val code: String, val detail: String) : Exception("$status $code: $detail")

fun fail(status: Int, code: String, detail: String): Nothing = throw HttpError(status, code, detail)

fun jsonReply(status: Int, body: JSONObject): Reply =
    Reply(status, body.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

fun jsonReply(status: Int, body: JSONArray): Reply =
    Reply(status, body.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

fun noContent(): Reply = Reply(204)

fun errorReply(status: Int, code: String, detail: String): Reply =
    jsonReply(status, JSONObject().put("code", code).put("detail", detail))

/** A required string field of [obj]; missing or blank is answered 422 VALIDATION_FAILED. */
fun requireString(obj: JSONObject, key: String): String {
    val value = if (obj.has(key) && !obj.isNull(key)) obj.get(key) else null
    if (value !is String || value.isBlank()) fail(422, "VALIDATION_FAILED", "$key is required")
    return value
}

/** A required number field of [obj]; missing or not a number is answered 422 VALIDATION_FAILED. */
fun requireLong(obj: JSONObject, key: String): Long {
    val value = if (obj.has(key) && !obj.isNull(key)) obj.get(key) else null
    if (value !is Number) fail(422, "VALIDATION_FAILED", "$key must be a number")
    return value.toLong()
}

fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

fun newId(): String {
    val bytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
    return bytes.joinToString("") { "%02x".format(it) }
}

fun nowIso(): String = java.time.Instant.now().toString()

/**
 * `--port N` (0: a free port), `--code PAIRING_CODE`, optional `--state DIR` (otherwise in memory).
 * Prints the base URL to point the app at with UploadConfig.setBaseUrl.
 */
fun main(args: Array<String>) {
    fun arg(name: String): String? = args.indexOf(name).takeIf { it >= 0 && it + 1 < args.size }?.let { args[it + 1] }
    val code = arg("--code") ?: run {
        System.err.println("usage: StandInServerKt --code PAIRING_CODE [--port N] [--state DIR]")
        kotlin.system.exitProcess(2)
    }
    val server = StandInServer(code, arg("--state")?.let { File(it) }).start(arg("--port")?.toInt() ?: 0)
    println("stand-in server listening on ${server.baseUrl} (pairing code $code)")
    Thread.currentThread().join()
}
