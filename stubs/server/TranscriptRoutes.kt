/*
 * Part of the stand-in for the app's server (see StandInServer.kt): the session list, a session's
 * transcript, revisions, transcription tasks and their requeue, GET/PUT /settings/transcription,
 * run-now and search, as transcript/TranscriptApi.kt calls them.
 *
 * The stand-in cannot recognise speech. A transcription run turns each uploaded (verified) segment
 * into sentences made from the VAD intervals the app sent with it: one sentence per interval, its
 * times taken from the interval, its text saying which segment and span it is. A segment sent
 * without usable intervals fails its task, which can be requeued. Runs happen on run-now, and by
 * themselves once the set interval has passed since the last run. The speaker fields of the
 * sentences are set by the speaker routes (syncSpeakers), called before a transcript is served.
 * Edits, history, search and the interval are real state.
 */
package com.ixrator.card.stubs

import com.ixrator.card.stubs.StandInState.Companion.SEGMENTS
import com.ixrator.card.stubs.StandInState.Companion.SESSIONS
import org.json.JSONArray
import org.json.JSONObject

/** taskId -> {taskId, sessionId, segmentId, state (QUEUED/COMPLETED/FAILED), error, attempts, createdAt, updatedAt} */
const val TRANSCRIPTION_TASKS = "transcriptionTasks"
/** utteranceId -> {utteranceId, sessionId, segmentId, sequenceNo, segmentSequenceNo, startOffsetMs, endOffsetMs, text, displayText, revisionVersionNo} */
const val UTTERANCES = "utterances"
/** "{sessionId}:{versionNo}" -> {sessionId, versionNo, sequenceNo, beforeText, afterText, changeSource, createdAt, fullTextSnapshot} */
const val REVISIONS = "revisions"
/** "transcription" -> {intervalMinutes, lastRunAt (epoch ms)} */
const val TRANSCRIPTION_SETTINGS = "transcriptionSettings"

private const val DEFAULT_INTERVAL_MINUTES = 30
private const val MODEL_NAME = "stand-in-vad"
private const val PIPELINE_VERSION = "vad-intervals-1"

fun transcriptRoutes(server: StandInServer) {
    val state = server.state

    server.route("GET", "/recording-sessions") { req ->
        runDueTranscription(state)
        val list = JSONArray()
        ownSessions(state, req).sortedByDescending { it.optString("startedAt") }
            .forEach { list.put(sessionSummary(state, it)) }
        jsonReply(200, list)
    }

    server.route("GET", "/recording-sessions/{sessionId}/transcript") { req ->
        runDueTranscription(state)
        syncSpeakers(state, req.deviceId!!)
        val session = ownSession(state, req)
        val sessionId = session.getString("sessionId")
        syncSpeakers(state, req.deviceId!!)
        val segments = JSONArray()
        state.segmentsOf(sessionId).forEach { seg ->
            segments.put(
                JSONObject()
                    .put("segmentId", seg.getString("segmentId"))
                    .put("sequenceNo", seg.optInt("sequenceNo"))
                    .put("durationMs", seg.optLong("durationMs"))
                    .put("hasAudio", state.audioOf(seg.getString("segmentId")) != null),
            )
        }
        val sentences = utterancesOf(state, sessionId)
        val transcript = if (sentences.isEmpty()) JSONObject.NULL else JSONObject()
            .put("rawTranscriptId", "raw-$sessionId")
            .put("versionNo", transcriptVersion(state, sessionId))
            .put("modelName", MODEL_NAME)
            .put("pipelineVersion", PIPELINE_VERSION)
            .put("language", "zh")
            .put("sentenceCount", sentences.size)
            .put("sentences", JSONArray().also { arr -> sentences.forEach { arr.put(sentenceJson(it)) } })
        jsonReply(
            200,
            JSONObject()
                .put("session", sessionSummary(state, session))
                .put("segments", segments)
                .put("transcript", transcript),
        )
    }

    server.route("POST", "/recording-sessions/{sessionId}/utterances/{sequenceNo}/revision") { req ->
        val session = ownSession(state, req)
        val sessionId = session.getString("sessionId")
        val seq = req.param("sequenceNo").toIntOrNull() ?: fail(404, "UTTERANCE_NOT_FOUND", "bad sequence number")
        val utterance = utterancesOf(state, sessionId).firstOrNull { it.optInt("sequenceNo") == seq }
            ?: fail(404, "UTTERANCE_NOT_FOUND", "no sentence $seq in session $sessionId")
        val afterText = requireString(req.json(), "afterText").trim()
        if (afterText.isEmpty()) fail(422, "VALIDATION_FAILED", "afterText is required")
        val before = utterance.getString("displayText")
        if (before == afterText) {
            return@route jsonReply(
                200,
                JSONObject()
                    .put("revisionVersionNo", transcriptVersion(state, sessionId))
                    .put("utteranceRevisionVersionNo", if (utterance.has("revisionVersionNo")) utterance.getInt("revisionVersionNo") else JSONObject.NULL)
                    .put("displayText", before)
                    .put("unchanged", true),
            )
        }
        val versionNo = transcriptVersion(state, sessionId) + 1
        val utteranceVersion = revisionsOf(state, sessionId).count { it.getInt("sequenceNo") == seq } + 1
        utterance.put("displayText", afterText).put("revisionVersionNo", utteranceVersion)
        state.table(REVISIONS)["$sessionId:$versionNo"] = JSONObject()
            .put("sessionId", sessionId)
            .put("versionNo", versionNo)
            .put("sequenceNo", seq)
            .put("utteranceVersionNo", utteranceVersion)
            .put("beforeText", before)
            .put("afterText", afterText)
            .put("changeSource", "USER")
            .put("createdAt", nowIso())
            .put("fullTextSnapshot", utterancesOf(state, sessionId).joinToString("\n") { it.getString("displayText") })
        jsonReply(
            200,
            JSONObject()
                .put("revisionVersionNo", versionNo)
                .put("utteranceRevisionVersionNo", utteranceVersion)
                .put("displayText", afterText)
                .put("unchanged", false),
        )
    }

    server.route("GET", "/recording-sessions/{sessionId}/revisions") { req ->
        val sessionId = ownSession(state, req).getString("sessionId")
        val revisions = JSONArray()
        val utteranceRevisions = JSONArray()
        revisionsOf(state, sessionId).forEach { r ->
            revisions.put(
                JSONObject()
                    .put("versionNo", r.getInt("versionNo"))
                    .put("changeSource", r.getString("changeSource"))
                    .put("fullTextSnapshot", r.getString("fullTextSnapshot"))
                    .put("createdAt", r.getString("createdAt"))
                    .put("changedSequenceNos", JSONArray().put(r.getInt("sequenceNo"))),
            )
            utteranceRevisions.put(
                JSONObject()
                    .put("sequenceNo", r.getInt("sequenceNo"))
                    .put("versionNo", r.getInt("utteranceVersionNo"))
                    .put("beforeText", r.getString("beforeText"))
                    .put("afterText", r.getString("afterText"))
                    .put("changeSource", r.getString("changeSource"))
                    .put("createdAt", r.getString("createdAt")),
            )
        }
        jsonReply(200, JSONObject().put("revisions", revisions).put("utteranceRevisions", utteranceRevisions))
    }

    server.route("POST", "/tasks/{taskId}/requeue") { req ->
        val task = state.table(TRANSCRIPTION_TASKS)[req.param("taskId")]
            ?.takeIf { state.table(SESSIONS)[it.getString("sessionId")]?.optString("ownerDeviceId") == req.deviceId }
            ?: fail(404, "TASK_NOT_FOUND", "no task ${req.param("taskId")}")
        if (task.getString("state") != "FAILED") fail(409, "TASK_NOT_FAILED", "task is ${task.getString("state")}")
        task.put("state", "QUEUED").remove("error")
        task.put("updatedAt", nowIso())
        jsonReply(200, JSONObject().put("taskId", task.getString("taskId")).put("state", "QUEUED"))
    }

    server.route("GET", "/settings/transcription") { _ ->
        jsonReply(200, JSONObject().put("intervalMinutes", settings(state).getInt("intervalMinutes")))
    }

    server.route("PUT", "/settings/transcription") { req ->
        val body = req.json()
        val minutes = body.opt("intervalMinutes") as? Int
            ?: fail(422, "VALIDATION_FAILED", "intervalMinutes must be a whole number")
        // The same range the app checks (TranscriptFormat.validateIntervalMinutes): 1..1440.
        if (minutes !in 1..1440) fail(422, "VALIDATION_FAILED", "intervalMinutes must be within 1..1440")
        settings(state).put("intervalMinutes", minutes)
        jsonReply(200, JSONObject().put("intervalMinutes", minutes))
    }

    server.route("POST", "/transcription/run-now") { _ ->
        val done = runTranscription(state)
        jsonReply(200, JSONObject().put("status", "STARTED").put("processedTasks", done))
    }

    server.route("GET", "/search") { req ->
        val q = req.query["q"]?.trim().orEmpty()
        if (q.isEmpty()) fail(422, "VALIDATION_FAILED", "q is required")
        syncSpeakers(state, req.deviceId!!)
        val sessionFilter = req.query["sessionId"]?.takeIf { it.isNotBlank() }
        val from = req.query["dateFrom"]?.takeIf { it.isNotBlank() }
        val to = req.query["dateTo"]?.takeIf { it.isNotBlank() }
        val results = JSONArray()
        ownSessions(state, req)
            .filter { sessionFilter == null || it.getString("sessionId") == sessionFilter }
            .filter { s ->
                // Dates compare as yyyy-MM-dd against the session's start.
                val day = s.optString("startedAt").take(10)
                (from == null || day >= from) && (to == null || day <= to)
            }
            .forEach { s ->
                utterancesOf(state, s.getString("sessionId"))
                    .filter { it.getString("displayText").contains(q, ignoreCase = true) || it.getString("text").contains(q, ignoreCase = true) }
                    .forEach { u ->
                        results.put(
                            JSONObject()
                                .put("sessionId", s.getString("sessionId"))
                                .put("sessionStartedAt", s.optString("startedAt"))
                                .put("sequenceNo", u.getInt("sequenceNo"))
                                .put("text", u.getString("text"))
                                .put("displayText", u.getString("displayText"))
                                .put("startOffsetMs", u.getLong("startOffsetMs"))
                                .put("endOffsetMs", u.getLong("endOffsetMs"))
                                .put("speakerLabel", u.opt("speakerLabel") ?: JSONObject.NULL),
                        )
                    }
            }
        jsonReply(200, JSONObject().put("results", results).put("total", results.length()))
    }
}

private fun ownSessions(state: StandInState, req: Request): List<JSONObject> =
    state.table(SESSIONS).values.filter { it.optString("ownerDeviceId") == req.deviceId }

private fun ownSession(state: StandInState, req: Request): JSONObject {
    val sessionId = req.param("sessionId")
    return state.table(SESSIONS)[sessionId]?.takeIf { it.optString("ownerDeviceId") == req.deviceId }
        ?: fail(404, "SESSION_NOT_FOUND", "no session $sessionId")
}

private fun settings(state: StandInState): JSONObject =
    state.table(TRANSCRIPTION_SETTINGS).getOrPut("transcription") {
        JSONObject().put("intervalMinutes", DEFAULT_INTERVAL_MINUTES).put("lastRunAt", System.currentTimeMillis())
    }

private fun utterancesOf(state: StandInState, sessionId: String): List<JSONObject> =
    state.table(UTTERANCES).values.filter { it.getString("sessionId") == sessionId }.sortedBy { it.getInt("sequenceNo") }

private fun revisionsOf(state: StandInState, sessionId: String): List<JSONObject> =
    state.table(REVISIONS).values.filter { it.getString("sessionId") == sessionId }.sortedBy { it.getInt("versionNo") }

private fun transcriptVersion(state: StandInState, sessionId: String): Int =
    1 + revisionsOf(state, sessionId).size

private fun tasksOf(state: StandInState, sessionId: String): List<JSONObject> =
    state.table(TRANSCRIPTION_TASKS).values.filter { it.getString("sessionId") == sessionId }

/** The session as the list shows it, with its transcript state from its tasks. */
private fun sessionSummary(state: StandInState, session: JSONObject): JSONObject {
    val sessionId = session.getString("sessionId")
    val tasks = tasksOf(state, sessionId)
    val failed = tasks.firstOrNull { it.getString("state") == "FAILED" }
    val transcriptState = when {
        tasks.isEmpty() -> "NO_TRANSCRIPT"
        failed != null -> "FAILED"
        tasks.any { it.getString("state") == "QUEUED" } -> "PROCESSING"
        else -> "COMPLETED"
    }
    val count = utterancesOf(state, sessionId).size
    return JSONObject()
        .put("sessionId", sessionId)
        .put("captureMode", session.optString("captureMode"))
        .put("startedAt", session.optString("startedAt"))
        .put("endedAt", session.opt("endedAt") ?: JSONObject.NULL)
        .put("timezoneId", session.optString("timezoneId"))
        .put("transcriptState", transcriptState)
        .put("transcriptVersionNo", if (count > 0) transcriptVersion(state, sessionId) else JSONObject.NULL)
        .put("failedTaskId", failed?.getString("taskId") ?: JSONObject.NULL)
        .put("sentenceCount", count)
}

/** Queues a task for each verified segment that has none, then runs if the interval has passed. */
private fun runDueTranscription(state: StandInState) {
    queueNewSegments(state)
    val s = settings(state)
    if (System.currentTimeMillis() - s.getLong("lastRunAt") >= s.getInt("intervalMinutes") * 60_000L) runTranscription(state)
}

private fun queueNewSegments(state: StandInState) {
    val tasks = state.table(TRANSCRIPTION_TASKS)
    val queued = tasks.values.map { it.getString("segmentId") }.toSet()
    state.table(SEGMENTS).values
        .filter { it.optString("state") == "VERIFIED" && it.getString("segmentId") !in queued }
        .forEach { seg ->
            val id = newId()
            tasks[id] = JSONObject()
                .put("taskId", id)
                .put("sessionId", seg.getString("sessionId"))
                .put("segmentId", seg.getString("segmentId"))
                .put("state", "QUEUED")
                .put("attempts", 0)
                .put("createdAt", nowIso())
                .put("updatedAt", nowIso())
        }
}

/** Runs every queued task; returns how many ran. */
private fun runTranscription(state: StandInState): Int {
    queueNewSegments(state)
    settings(state).put("lastRunAt", System.currentTimeMillis())
    val queued = state.table(TRANSCRIPTION_TASKS).values.filter { it.getString("state") == "QUEUED" }
        .sortedWith(compareBy({ it.getString("sessionId") }, { state.table(SEGMENTS)[it.getString("segmentId")]?.optInt("sequenceNo") ?: 0 }))
    for (task in queued) {
        val segment = state.table(SEGMENTS)[task.getString("segmentId")]
        val intervals = segment?.let { vadIntervals(it) }
        task.put("attempts", task.getInt("attempts") + 1).put("updatedAt", nowIso())
        if (segment == null || intervals == null) {
            task.put("state", "FAILED").put("error", "NO_VAD_INTERVALS")
            continue
        }
        transcribeSegment(state, segment, intervals)
        task.put("state", "COMPLETED")
    }
    return queued.size
}

/** The [startMs, endMs] pairs the app sent in the segment's vadIntervals, in order; null if there are none. */
private fun vadIntervals(segment: JSONObject): List<Pair<Long, Long>>? {
    val raw = segment.opt("vadIntervals") ?: return null
    val arr = when (raw) {
        is JSONArray -> raw
        is String -> runCatching { JSONArray(raw) }.getOrNull() ?: return null
        else -> return null
    }
    val duration = segment.optLong("durationMs", Long.MAX_VALUE)
    return (0 until arr.length()).mapNotNull { i ->
        val o = arr.optJSONObject(i) ?: return@mapNotNull null
        if (!o.has("startMs") || !o.has("endMs")) return@mapNotNull null
        val start = o.getLong("startMs").coerceAtLeast(0L)
        val end = o.getLong("endMs").coerceAtMost(duration)
        if (end > start) start to end else null
    }.sortedBy { it.first }
}

/** One sentence per interval; the segment's earlier sentences (from an earlier run) are replaced. */
private fun transcribeSegment(state: StandInState, segment: JSONObject, intervals: List<Pair<Long, Long>>) {
    val sessionId = segment.getString("sessionId")
    val segmentId = segment.getString("segmentId")
    val table = state.table(UTTERANCES)
    table.values.removeAll { it.getString("segmentId") == segmentId }
    var next = (table.values.filter { it.getString("sessionId") == sessionId }.maxOfOrNull { it.getInt("sequenceNo") } ?: -1) + 1
    val segmentNo = segment.optInt("sequenceNo")
    intervals.forEachIndexed { i, (start, end) ->
        val text = "第 ${segmentNo + 1} 段第 ${i + 1} 句语音（${clock(start)}–${clock(end)}）"
        val id = newId()
        table[id] = JSONObject()
            .put("utteranceId", id)
            .put("sessionId", sessionId)
            .put("segmentId", segmentId)
            .put("sequenceNo", next++)
            .put("segmentSequenceNo", segmentNo)
            .put("startOffsetMs", start)
            .put("endOffsetMs", end)
            .put("text", text)
            .put("displayText", text)
    }
}

private fun clock(ms: Long): String = "%02d:%02d.%d".format(ms / 60_000, ms / 1000 % 60, ms % 1000 / 100)

private fun sentenceJson(u: JSONObject): JSONObject {
    val revised = u.has("revisionVersionNo")
    return JSONObject()
        .put("sequenceNo", u.getInt("sequenceNo"))
        .put("segmentSequenceNo", u.getInt("segmentSequenceNo"))
        .put("utteranceId", u.getString("utteranceId"))
        .put("speakerProfileId", u.opt("speakerProfileId") ?: JSONObject.NULL)
        .put("speakerDisplayName", u.opt("speakerDisplayName") ?: JSONObject.NULL)
        .put("speakerKind", u.opt("speakerKind") ?: JSONObject.NULL)
        .put("startOffsetMs", u.getLong("startOffsetMs"))
        .put("endOffsetMs", u.getLong("endOffsetMs"))
        .put("text", u.getString("text"))
        .put("displayText", u.getString("displayText"))
        .put("speakerLabel", u.opt("speakerLabel") ?: JSONObject.NULL)
        .put("emotion", JSONObject.NULL)
        .put("audioType", "SPEECH")
        .put("events", JSONArray())
        .put("revised", revised)
        .put("revisionVersionNo", if (revised) u.getInt("revisionVersionNo") else JSONObject.NULL)
}
