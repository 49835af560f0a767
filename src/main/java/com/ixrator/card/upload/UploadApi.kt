/*
 * Wraps the upload server's HTTP API for pairing a device, registering recording sessions and
 * their audio segments, and sending a segment's bytes in ranged chunks before completing it. Each
 * public call builds a JSON or raw body and passes it to request, which returns the HTTP status
 * with any parsed JSON reply, or throws UploadApiException with a null status when the exchange
 * itself fails. Each caller compares the status with the one it expects and turns any other into
 * an exception through fail. The token that pair returns is the bearer credential for every later
 * call, and createOrResumeUpload reports the offset from which putChunk can continue.
 */
package com.ixrator.card.upload

import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

object UploadApi {
    private const val TAG = "vmc-upload"
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 60_000

    fun pair(baseUrl: String, pairingCode: String, deviceId: String, deviceName: String, appVersion: String): String {
        val json = JSONObject()
            .put("pairingCode", pairingCode)
            .put("deviceId", deviceId)
            .put("deviceName", deviceName)
            .put("appVersion", appVersion)
        // The body must hold accessToken. A blank or non-JSON 201 reply leaves body null, so the
        // !! throws NullPointerException rather than UploadApiException.
        val (status, body) = postJson(baseUrl, "/devices/pair", null, json)
        if (status != 201) throw fail(status, body)
        return body!!.getString("accessToken")
    }

    fun ensureSession(baseUrl: String, token: String, session: SessionPayload) {
        // A null endedAt is written as an explicit JSON null, so the key is always present.
        val json = JSONObject()
            .put("sessionId", session.sessionId)
            .put("deviceId", session.deviceId)
            .put("captureMode", session.captureMode)
            .put("startedAt", session.startedAt)
            .put("endedAt", session.endedAt ?: JSONObject.NULL)
            .put("timezoneId", session.timezoneId)
        val (status, body) = postJson(baseUrl, "/recording-sessions", token, json)
        // A 200 reply is accepted as well as 201.
        if (status !in setOf(200, 201)) throw fail(status, body)
    }

    fun registerSegment(baseUrl: String, token: String, sessionId: String, segment: SegmentPayload) {
        val json = JSONObject()
            .put("segmentId", segment.segmentId)
            .put("sequenceNo", segment.sequenceNo)
            .put("filename", segment.filename)
            .put("startedAt", segment.startedAt)
            .put("endedAt", segment.endedAt)
            .put("durationMs", segment.durationMs)
            .put("byteSize", segment.byteSize)
            .put("sha256", segment.sha256)
            .put("codec", segment.codec)
            .put("sampleRateHz", segment.sampleRateHz)
            .put("channelCount", segment.channelCount)
        // Unlike endedAt, these optional fields are left out of the JSON entirely when null.
        if (segment.vadIntervals != null) json.put("vadIntervals", segment.vadIntervals)
        if (segment.speakerEmbeddings != null) json.put("speakerEmbeddings", segment.speakerEmbeddings)
        val (status, body) = postJson(baseUrl, "/recording-sessions/$sessionId/segments", token, json)
        if (status !in setOf(200, 201)) throw fail(status, body)
    }

    fun createOrResumeUpload(
        baseUrl: String,
        token: String,
        segmentId: String,
        byteSize: Long,
        sha256: String,
        chunkSize: Int,
    ): UploadSessionInfo {
        val json = JSONObject()
            .put("byteSize", byteSize)
            .put("sha256", sha256)
            .put("chunkSize", chunkSize)
        val (status, body) = postJson(baseUrl, "/audio-segments/$segmentId/upload", token, json)
        // Only 200 counts as success here. The nextOffset in the reply is where chunk sending
        // should resume.
        if (status != 200) throw fail(status, body)
        return UploadSessionInfo(
            uploadId = body!!.getString("uploadId"),
            segmentId = body.getString("segmentId"),
            state = body.getString("state"),
            nextOffset = body.getLong("nextOffset"),
        )
    }

    fun putChunk(
        baseUrl: String,
        token: String,
        uploadId: String,
        start: Long,
        endExclusive: Long,
        total: Long,
        bytes: ByteArray,
    ): Long {
        // Content-Range uses an inclusive end byte. For example, start 0, endExclusive 262144 and
        // total 1000000 give "bytes 0-262143/1000000". X-Chunk-SHA256 covers only this chunk's
        // bytes.
        val (status, body) = request(
            method = "PUT",
            baseUrl = baseUrl,
            path = "/uploads/$uploadId/chunks",
            token = token,
            body = bytes,
            contentType = "application/octet-stream",
            headers = mapOf(
                "Content-Range" to "bytes $start-${endExclusive - 1}/$total",
                "X-Chunk-SHA256" to sha256Hex(bytes),
            ),
        )
        if (status != 204) throw fail(status, body)
        // Returns the exclusive end, so the caller can pass it back as the next chunk's start.
        return endExclusive
    }

    fun completeUpload(baseUrl: String, token: String, uploadId: String): Int {
        val (status, body) = postJson(baseUrl, "/uploads/$uploadId/complete", token, JSONObject())
        if (status != 200) throw fail(status, body)
        // Only 200 reaches this line, so the returned value is always 200.
        return status
    }

    private fun postJson(baseUrl: String, path: String, token: String?, json: JSONObject): Pair<Int, JSONObject?> {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        // Every POST is sent with a fresh random Idempotency-Key, so a repeated call gets a
        // different key each time. PUT chunks get no key.
        return request("POST", baseUrl, path, token, bytes, "application/json", idempotent = true)
    }

    private fun request(
        method: String,
        baseUrl: String,
        path: String,
        token: String?,
        body: ByteArray?,
        contentType: String?,
        headers: Map<String, String> = emptyMap(),
        idempotent: Boolean = false,
    ): Pair<Int, JSONObject?> {
        val url = URL(baseUrl.trimEnd('/') + path)
        val conn = url.openConnection() as HttpURLConnection
        return try {
            conn.apply {
                requestMethod = method
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                // Redirects are not followed, so a 3xx reply comes back as a non-2xx status and
                // the caller's status check rejects it.
                instanceFollowRedirects = false
                if (token != null) setRequestProperty("Authorization", "Bearer $token")
                // Client metadata: which app version sent the request, and when.
                setRequestProperty("X-App-Version", UploadConfig.APP_VERSION)
                setRequestProperty("X-Client-Request-Time", System.currentTimeMillis().toString())
                if (idempotent) setRequestProperty("Idempotency-Key", idempotencyKey())
                if (contentType != null) setRequestProperty("Content-Type", contentType)
                headers.forEach { (key, value) -> setRequestProperty(key, value) }
            }
            if (body != null) {
                conn.doOutput = true
                conn.outputStream.use { it.write(body) }
            }
            val status = conn.responseCode
            // errorStream can be null. The safe call then yields an empty string, and json becomes
            // null.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
            // A reply that is not valid JSON gives null instead of throwing.
            val json = if (text.isBlank()) null else runCatching { JSONObject(text) }.getOrNull()
            Pair(status, json)
        } catch (e: Exception) {
            // Any exception here, including an IOException from reading responseCode, becomes a
            // null-status error. UploadPolicy.classify treats a null status as retryable.
            throw UploadApiException(null, "NETWORK", e.message ?: "network_error")
        } finally {
            conn.disconnect()
        }
    }

    private fun idempotencyKey(): String = UUID.randomUUID().toString()

    private fun fail(status: Int?, json: JSONObject?): UploadApiException {
        // The null fallback lets a reply without code or detail take the defaults below.
        val code = json?.optString("code", null) ?: "UNKNOWN"
        // For example, a 503 reply with no detail field gives "http_503".
        val detail = json?.optString("detail", null) ?: "http_${status}"
        return UploadApiException(status, code, detail)
    }

    fun sha256Hex(bytes: ByteArray): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Each byte becomes two lowercase hex digits, so a 32-byte digest gives 64 characters.
        return md.digest(bytes).joinToString("") { "%02x".format(it) }
    }

    fun sha256HexOfFile(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buf = ByteArray(64 * 1024)
            // The file is hashed in 64 KiB reads, so it is never held in memory whole.
            while (true) {
                val n = input.read(buf)
                // read returns -1 at end of stream, which ends the loop.
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
