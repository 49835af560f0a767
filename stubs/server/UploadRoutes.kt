/*
 * Part of the stand-in for the app's server (see StandInServer.kt): pairing, recording sessions,
 * segments, resumable uploads in chunks with SHA-256 checks, and the stored audio of each verified
 * segment, as upload/UploadApi.kt and transcript/TranscriptPlayerController.kt call them.
 */
package com.ixrator.card.stubs

import com.ixrator.card.stubs.StandInState.Companion.DEVICES
import com.ixrator.card.stubs.StandInState.Companion.SEGMENTS
import com.ixrator.card.stubs.StandInState.Companion.SESSIONS
import com.ixrator.card.stubs.StandInState.Companion.UPLOADS
import org.json.JSONObject

private val CONTENT_RANGE = Regex("""bytes (\d+)-(\d+)/(\d+)""")

private val SEGMENT_FIELDS = listOf(
    "segmentId", "sequenceNo", "filename", "startedAt", "endedAt", "durationMs", "byteSize", "sha256",
    "codec", "sampleRateHz", "channelCount",
)

fun uploadRoutes(server: StandInServer) {
    val state = server.state

    server.route("POST", "/devices/pair", auth = false) { req ->
        val body = req.json()
        val code = body.optString("pairingCode")
        if (code != server.pairingCode) fail(403, "PAIRING_CODE_INVALID", "配对码不正确")
        val deviceId = requireString(body, "deviceId")
        val token = newId()
        val device = JSONObject()
            .put("deviceId", deviceId)
            .put("deviceName", body.optString("deviceName"))
            .put("appVersion", body.optString("appVersion"))
            .put("accessToken", token)
            .put("pairedAt", nowIso())
        state.table(DEVICES)[deviceId] = device
        jsonReply(201, JSONObject().put("accessToken", token).put("deviceId", deviceId))
    }

    server.route("POST", "/recording-sessions") { req ->
        val body = req.json()
        val sessionId = requireString(body, "sessionId")
        requireString(body, "startedAt")
        val sessions = state.table(SESSIONS)
        val existing = sessions[sessionId]
        if (existing != null) {
            if (!body.isNull("endedAt")) existing.put("endedAt", body.getString("endedAt"))
            jsonReply(200, existing)
        } else {
            val session = JSONObject()
                .put("sessionId", sessionId)
                .put("deviceId", body.optString("deviceId"))
                .put("ownerDeviceId", req.deviceId)
                .put("captureMode", body.optString("captureMode"))
                .put("startedAt", body.getString("startedAt"))
                .put("endedAt", if (body.isNull("endedAt")) JSONObject.NULL else body.getString("endedAt"))
                .put("timezoneId", body.optString("timezoneId"))
                .put("createdAt", nowIso())
            sessions[sessionId] = session
            jsonReply(201, session)
        }
    }

    server.route("POST", "/recording-sessions/{sessionId}/segments") { req ->
        val sessionId = req.param("sessionId")
        if (sessionId !in state.table(SESSIONS)) fail(404, "SESSION_NOT_FOUND", "no session $sessionId")
        val body = req.json()
        SEGMENT_FIELDS.forEach { if (!body.has(it) || body.isNull(it)) fail(422, "VALIDATION_FAILED", "$it is required") }
        val segmentId = requireString(body, "segmentId")
        requireLong(body, "byteSize")
        requireString(body, "sha256")
        val segments = state.table(SEGMENTS)
        val existing = segments[segmentId]
        if (existing != null && existing.optString("state") == "VERIFIED") {
            // The audio is final; only what the phone computed about it may be sent again.
            if (body.has("vadIntervals")) existing.put("vadIntervals", body.get("vadIntervals"))
            if (body.has("speakerEmbeddings")) existing.put("speakerEmbeddings", body.get("speakerEmbeddings"))
            return@route jsonReply(200, existing)
        }
        val segment = JSONObject(body.toString())
            .put("sessionId", sessionId)
            .put("state", "REGISTERED")
            .put("registeredAt", nowIso())
        segments[segmentId] = segment
        jsonReply(if (existing == null) 201 else 200, segment)
    }

    server.route("POST", "/audio-segments/{segmentId}/upload") { req ->
        val segmentId = req.param("segmentId")
        val segment = state.table(SEGMENTS)[segmentId] ?: fail(404, "SEGMENT_NOT_FOUND", "no segment $segmentId")
        if (segment.optString("state") == "VERIFIED") fail(409, "SEGMENT_ALREADY_VERIFIED", "segment $segmentId is already stored")
        val body = req.json()
        val byteSize = requireLong(body, "byteSize")
        val sha256 = requireString(body, "sha256").lowercase()
        if (byteSize != segment.getLong("byteSize") || sha256 != segment.getString("sha256").lowercase()) {
            fail(422, "VALIDATION_FAILED", "byteSize or sha256 differs from the registered segment")
        }
        val uploads = state.table(UPLOADS)
        val open = uploads.values.firstOrNull {
            it.getString("segmentId") == segmentId && it.getString("state") == "UPLOADING" &&
                it.getLong("byteSize") == byteSize && it.getString("sha256") == sha256
        }
        val upload = open ?: JSONObject()
            .put("uploadId", newId())
            .put("segmentId", segmentId)
            .put("byteSize", byteSize)
            .put("sha256", sha256)
            .put("chunkSize", body.optInt("chunkSize"))
            .put("state", "UPLOADING")
            .put("nextOffset", 0L)
            .also { uploads[it.getString("uploadId")] = it }
        jsonReply(200, upload)
    }

    server.route("PUT", "/uploads/{uploadId}/chunks") { req ->
        val upload = activeUpload(state, req.param("uploadId"))
        val range = CONTENT_RANGE.matchEntire(req.header("Content-Range")?.trim().orEmpty())
            ?: fail(400, "VALIDATION_FAILED", "Content-Range must be bytes start-end/total")
        val (start, end, total) = range.destructured.toList().map { it.toLong() }
        val byteSize = upload.getLong("byteSize")
        if (total != byteSize) fail(422, "UPLOAD_SIZE_MISMATCH", "total $total, expected $byteSize")
        if (end < start || end >= total || req.body.size.toLong() != end - start + 1) {
            fail(422, "UPLOAD_SIZE_MISMATCH", "range $start-$end does not fit ${req.body.size} bytes of $total")
        }
        val chunkSha = req.header("X-Chunk-SHA256") ?: fail(400, "VALIDATION_FAILED", "X-Chunk-SHA256 is required")
        if (!chunkSha.equals(sha256Hex(req.body), ignoreCase = true)) fail(422, "UPLOAD_HASH_MISMATCH", "chunk at $start fails its SHA-256")
        val nextOffset = upload.getLong("nextOffset")
        if (start != nextOffset) fail(409, "UPLOAD_OFFSET_MISMATCH", "expected offset $nextOffset")
        state.writeBlob(partKey(upload), start, req.body)
        upload.put("nextOffset", end + 1)
        noContent()
    }

    server.route("POST", "/uploads/{uploadId}/complete") { req ->
        val uploadId = req.param("uploadId")
        val upload = state.table(UPLOADS)[uploadId] ?: fail(404, "UPLOAD_NOT_FOUND", "no upload $uploadId")
        if (upload.getString("state") != "COMPLETED") {
            activeUpload(state, uploadId)
            val byteSize = upload.getLong("byteSize")
            val received = upload.getLong("nextOffset")
            if (received != byteSize) fail(409, "UPLOAD_SIZE_MISMATCH", "received $received of $byteSize bytes")
            val bytes = state.readBlob(partKey(upload)) ?: ByteArray(0)
            if (bytes.size.toLong() != byteSize || sha256Hex(bytes) != upload.getString("sha256")) {
                // The bytes are dropped, so the next upload of this segment starts again at 0.
                upload.put("state", "FAILED")
                state.deleteBlob(partKey(upload))
                fail(422, "UPLOAD_HASH_MISMATCH", "the whole file fails its SHA-256")
            }
            val segmentId = upload.getString("segmentId")
            state.moveBlob(partKey(upload), state.audioKey(segmentId))
            upload.put("state", "COMPLETED")
            state.table(SEGMENTS).getValue(segmentId).put("state", "VERIFIED").put("verifiedAt", nowIso())
        }
        jsonReply(
            200,
            JSONObject()
                .put("uploadId", uploadId)
                .put("segmentId", upload.getString("segmentId"))
                .put("state", "VERIFIED")
                .put("byteSize", upload.getLong("byteSize"))
                .put("sha256", upload.getString("sha256")),
        )
    }

    // The audio stream that TranscriptPlayerController plays: segment by its sequence number.
    server.route("GET", "/recording-sessions/{sessionId}/segments/{sequenceNo}/audio") { req ->
        val sessionId = req.param("sessionId")
        val seq = req.param("sequenceNo").toIntOrNull() ?: fail(404, "SEGMENT_NOT_FOUND", "bad sequence number")
        val segment = state.segmentsOf(sessionId).firstOrNull { it.optInt("sequenceNo") == seq }
            ?: fail(404, "SEGMENT_NOT_FOUND", "no segment $seq in session $sessionId")
        val audio = state.audioOf(segment.getString("segmentId"))
            ?: fail(404, "AUDIO_NOT_FOUND", "segment $seq has no stored audio")
        Reply(200, audio, "audio/wav")
    }
}

private fun partKey(upload: JSONObject) = "upload-${upload.getString("uploadId")}.part"

private fun activeUpload(state: StandInState, uploadId: String): JSONObject {
    val upload = state.table(UPLOADS)[uploadId] ?: fail(404, "UPLOAD_NOT_FOUND", "no upload $uploadId")
    when (upload.getString("state")) {
        "COMPLETED" -> fail(409, "SEGMENT_ALREADY_VERIFIED", "upload $uploadId is complete")
        "FAILED" -> fail(409, "UPLOAD_FAILED", "upload $uploadId failed; start a new one")
    }
    return upload
}
