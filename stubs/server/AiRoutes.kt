/*
 * Part of the stand-in for the app's server (see StandInServer.kt): AI contents, manual organize,
 * journal, polish, sensitive check, feedback and stats, as transcript/TranscriptApi.kt calls them.
 * It cannot understand language, so it makes its items from the session's sentences (as its
 * transcript serves them) by plain rules:
 * - SUMMARY: the first two chosen sentences; TAG: a JSON array of the three most frequent words
 *   (latin words, and pairs of Chinese characters); EMOTION: `{overall, highlights}`, overall "投入"
 *   when speech fills at least half of the chosen sentences' segments, else "平静", highlights the
 *   two longest sentences;
 * - one item per chosen sentence, anchored to it, its type taking turns TASK, EVENT, IDEA (an EVENT
 *   at the time the sentence was said);
 * - JOURNAL for a date: the day's sessions (by their own time zone), each by its summary or first
 *   sentence, the mood from their EMOTION items, the highlights from their confirmed items or else
 *   the longest sentences; a day with no sentences is answered 422 NO_CONTENT;
 * - polish tidies spaces, filler sounds and end punctuation; sensitive finds phone numbers, ID
 *   numbers and e-mail addresses.
 * Feedback changes an item's state (ADOPT, EDIT: CONFIRMED; IGNORE: CANCELLED; EDIT also takes the
 * user's text) and is kept for GET /ai/stats.
 */
package com.ixrator.card.stubs

import com.ixrator.card.stubs.StandInState.Companion.SESSIONS
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/** itemId -> the item as GET /ai/contents gives it, plus ownerDeviceId, sessionId, utteranceId (per-sentence items), date (journals) */
const val AI_ITEMS = "aiItems"
/** feedbackId -> {ownerDeviceId, contentItemId, action, userRevision, at} */
const val AI_FEEDBACK = "aiFeedback"

private val FILLERS = Regex("[嗯呃]+|(?<![\\p{L}])(额|啊)(?![\\p{L}])")
private val PHONE = Regex("(?<!\\d)1[3-9]\\d{9}(?!\\d)")
private val ID_NUMBER = Regex("(?<!\\d)\\d{17}[\\dXx](?![\\dXx])")
private val EMAIL = Regex("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+")

fun aiRoutes(server: StandInServer) {
    val state = server.state
    val items = { state.table(AI_ITEMS) }
    fun own(req: Request) = items().values.filter { it.optString("ownerDeviceId") == req.deviceId }
    fun ownSession(req: Request, sessionId: String) =
        state.table(SESSIONS)[sessionId]?.takeIf { it.optString("ownerDeviceId") == req.deviceId }
            ?: fail(404, "SESSION_NOT_FOUND", "no session $sessionId")

    server.route("GET", "/ai/contents") { req ->
        val sessionId = req.query["sessionId"]?.takeIf { it.isNotBlank() }
        val type = req.query["type"]?.takeIf { it.isNotBlank() }
        val list = own(req).filter {
            (sessionId == null || it.optString("sessionId") == sessionId) && (type == null || it.optString("type") == type)
        }
        jsonReply(200, JSONObject().put("items", JSONArray(list)))
    }

    server.route("POST", "/ai/organize/manual") { req ->
        val body = req.json()
        val sessionId = requireString(body, "sessionId")
        val session = ownSession(req, sessionId)
        val chosen = chosenSentences(state, sessionId, body.optJSONArray("utteranceIds"))
        val runId = newId()
        val made = ArrayList<JSONObject>()
        // A new run takes the place of the session's summary, tags and emotion and of the candidates
        // of the chosen sentences; items the user already adopted, edited or ignored stay.
        val chosenIds = chosen.map { it.optString("utteranceId") }.toSet()
        items().values.removeIf {
            it.optString("sessionId") == sessionId && (it.optString("type") in setOf("SUMMARY", "TAG", "EMOTION") ||
                (it.optString("utteranceId") in chosenIds && it.optString("state") == "CANDIDATE"))
        }
        val kept = items().values.filter { it.optString("sessionId") == sessionId }.map { it.optString("utteranceId") }.toSet()

        made += newItem(runId, sessionId, "SUMMARY", chosen.take(2).joinToString("；") { textOf(it) })
        made += newItem(runId, sessionId, "TAG", "标签").put("body", JSONArray(frequentWords(chosen.map { textOf(it) }, 3)).toString())
        val emotion = JSONObject().put("overall", overallMood(state, sessionId, chosen))
            .put("highlights", JSONArray(chosen.sortedByDescending { spanOf(it) }.take(2).map { textOf(it) }))
        made += newItem(runId, sessionId, "EMOTION", "情绪").put("body", emotion.toString())
        val kinds = listOf("TASK", "EVENT", "IDEA")
        chosen.filter { it.optString("utteranceId") !in kept }.forEachIndexed { i, s ->
            val item = newItem(runId, sessionId, kinds[i % kinds.size], textOf(s))
                .put("utteranceId", s.optString("utteranceId"))
                .put("anchors", JSONArray().put(anchorOf(state, sessionId, s)))
            if (item.getString("type") == "EVENT") {
                val at = saidAt(state, sessionId, s)
                if (at != null) {
                    item.put("eventStartAt", at.toString())
                        .put("eventEndAt", at.plusMillis(spanOf(s)).toString())
                        .put("timezoneId", session.optString("timezoneId").ifBlank { JSONObject.NULL })
                }
            }
            made += item
        }
        made.forEach { items()[it.getString("id")] = it.put("ownerDeviceId", req.deviceId) }
        jsonReply(200, JSONObject().put("runId", runId).put("status", "SUCCEEDED").put("reused", false).put("items", JSONArray(made)))
    }

    server.route("POST", "/ai/journal") { req ->
        val body = req.json()
        val date = body.optString("date").takeIf { it.isNotBlank() }?.let {
            runCatching { LocalDate.parse(it) }.getOrElse { fail(422, "VALIDATION_FAILED", "date must be yyyy-MM-dd") }
        } ?: LocalDate.now()
        val sessions = state.table(SESSIONS).values
            .filter { it.optString("ownerDeviceId") == req.deviceId && localDateOf(it) == date }
            .sortedBy { it.optString("startedAt") }
            .map { it to sentencesOf(state, it.getString("sessionId")) }
            .filter { it.second.isNotEmpty() }
        if (sessions.isEmpty()) fail(422, "NO_CONTENT", "$date 没有录音")
        val all = sessions.flatMap { it.second }
        val ofDay = own(req).filter { item -> sessions.any { it.first.getString("sessionId") == item.optString("sessionId") } }

        val journal = buildString {
            append("这一天录了${sessions.size}段，共${all.size}句，说话约${(all.sumOf { spanOf(it) } + 59_999) / 60_000}分钟。")
            sessions.forEach { (session, sentences) ->
                val summary = ofDay.firstOrNull { it.optString("sessionId") == session.getString("sessionId") && it.optString("type") == "SUMMARY" }
                append(" ").append(timeOf(session)).append(" 起：").append(summary?.optString("title") ?: textOf(sentences.first()))
            }
        }
        val moods = ofDay.filter { it.optString("type") == "EMOTION" }
            .mapNotNull { runCatching { JSONObject(it.optString("body")).optString("overall") }.getOrNull()?.takeIf { m -> m.isNotBlank() } }
        val mood = moods.distinct().joinToString("、").ifBlank { sessions.map { overallMood(state, it.first.getString("sessionId"), it.second) }.distinct().joinToString("、") }
        val highlights = ofDay.filter { it.optString("state") == "CONFIRMED" && it.optString("utteranceId").isNotBlank() }.map { it.optString("title") }
            .ifEmpty { all.sortedByDescending { spanOf(it) }.take(3).map { textOf(it) } }

        items().values.removeIf { it.optString("ownerDeviceId") == req.deviceId && it.optString("type") == "JOURNAL" && it.optString("date") == date.toString() }
        val runId = newId()
        val item = newItem(runId, null, "JOURNAL", "${date.monthValue}月${date.dayOfMonth}日的日记")
            .put("date", date.toString())
            .put("ownerDeviceId", req.deviceId)
            .put("body", JSONObject().put("journal", journal).put("mood_summary", mood).put("highlights", JSONArray(highlights)).toString())
        items()[item.getString("id")] = item
        jsonReply(200, JSONObject().put("runId", runId).put("journal", journal).put("highlights", JSONArray(highlights))
            .put("moodSummary", mood).put("item", item))
    }

    server.route("POST", "/ai/polish") { req ->
        val body = req.json()
        val sessionId = requireString(body, "sessionId")
        ownSession(req, sessionId)
        val out = chosenSentences(state, sessionId, body.optJSONArray("utteranceIds")).map { s ->
            JSONObject().put("sentenceId", s.optInt("sequenceNo")).put("original", textOf(s)).put("polished", polish(textOf(s)))
        }
        jsonReply(200, JSONObject().put("runId", newId()).put("items", JSONArray(out)))
    }

    server.route("POST", "/ai/sensitive") { req ->
        val body = req.json()
        val sessionId = requireString(body, "sessionId")
        ownSession(req, sessionId)
        val chosen = chosenSentences(state, sessionId, body.optJSONArray("utteranceIds"))
        val found = listOf(Triple("PHONE", PHONE, "手机号"), Triple("ID_NUMBER", ID_NUMBER, "身份证号"), Triple("EMAIL", EMAIL, "邮箱"))
            .mapNotNull { (type, regex, note) ->
                val ids = chosen.filter { regex.containsMatchIn(textOf(it)) }.map { it.optInt("sequenceNo") }
                if (ids.isEmpty()) null else JSONObject().put("type", type).put("sentenceIds", JSONArray(ids)).put("note", note)
            }
        jsonReply(200, JSONObject().put("runId", newId()).put("sensitiveItems", JSONArray(found)))
    }

    server.route("POST", "/ai/feedback") { req ->
        val body = req.json()
        val itemId = requireString(body, "contentItemId")
        val action = requireString(body, "action")
        val item = items()[itemId]?.takeIf { it.optString("ownerDeviceId") == req.deviceId } ?: fail(404, "CONTENT_ITEM_NOT_FOUND", "no content item $itemId")
        val revision = body.optString("userRevision").takeIf { it.isNotBlank() }
        when (action) {
            "ADOPT" -> item.put("state", "CONFIRMED")
            "IGNORE" -> item.put("state", "CANCELLED")
            "EDIT" -> item.put("state", "CONFIRMED")
                .put("title", revision ?: fail(422, "VALIDATION_FAILED", "userRevision is required for EDIT"))
            else -> fail(422, "VALIDATION_FAILED", "unknown action $action")
        }
        val feedback = JSONObject().put("ownerDeviceId", req.deviceId).put("contentItemId", itemId).put("action", action)
            .put("userRevision", revision ?: JSONObject.NULL).put("at", nowIso())
        state.table(AI_FEEDBACK)[newId()] = feedback
        jsonReply(200, JSONObject().put("ok", true))
    }

    server.route("GET", "/ai/stats") { req ->
        val period = req.query["period"]?.takeIf { it.isNotBlank() } ?: "week"
        val days = when (period) {
            "day" -> 1L
            "week" -> 7L
            "month" -> 30L
            "all" -> null
            else -> fail(422, "VALIDATION_FAILED", "period must be day, week, month or all")
        }
        val since = days?.let { Instant.now().minusSeconds(it * 86_400) }
        val rows = state.table(AI_FEEDBACK).values.filter { it.optString("ownerDeviceId") == req.deviceId }.filter { since == null || Instant.parse(it.getString("at")) >= since }
        val adopted = rows.count { it.optString("action") == "ADOPT" }
        val edited = rows.count { it.optString("action") == "EDIT" }
        val ignored = rows.count { it.optString("action") == "IGNORE" }
        // The share of feedback where the user changed or dropped what the AI proposed.
        val rate = if (rows.isEmpty()) 0.0 else (edited + ignored).toDouble() / rows.size
        jsonReply(200, JSONObject().put("period", period).put("stats", JSONObject().put("total", rows.size)
            .put("adopted", adopted).put("edited", edited).put("ignored", ignored).put("correctionRate", rate)))
    }
}

/** The session's sentences, in order, as its transcript serves them (TranscriptRoutes.kt). */
private fun sentencesOf(state: StandInState, sessionId: String): List<JSONObject> =
    state.table(UTTERANCES).values.filter { it.optString("sessionId") == sessionId }.sortedBy { it.optInt("sequenceNo") }

/** The sentences named by [ids] (all of the session's when none are named); none is answered 422. */
private fun chosenSentences(state: StandInState, sessionId: String, ids: JSONArray?): List<JSONObject> {
    val wanted = (0 until (ids?.length() ?: 0)).map { ids!!.getString(it) }.toSet()
    val sentences = sentencesOf(state, sessionId).filter { wanted.isEmpty() || it.optString("utteranceId") in wanted }
    if (sentences.isEmpty()) fail(422, "NO_SENTENCES", "no transcribed sentences to work on")
    return sentences
}

private fun textOf(s: JSONObject): String = s.optString("displayText").ifBlank { s.optString("text") }

private fun spanOf(s: JSONObject): Long = (s.optLong("endOffsetMs") - s.optLong("startOffsetMs")).coerceAtLeast(0)

private fun segmentOf(state: StandInState, sessionId: String, s: JSONObject): JSONObject? =
    state.segmentsOf(sessionId).firstOrNull { it.optInt("sequenceNo") == s.optInt("segmentSequenceNo") }

/** When the sentence was said: its segment's start plus its offset in the segment. */
private fun saidAt(state: StandInState, sessionId: String, s: JSONObject): Instant? =
    segmentOf(state, sessionId, s)?.optString("startedAt")?.let { instantOf(it) }?.plusMillis(s.optLong("startOffsetMs"))

private fun anchorOf(state: StandInState, sessionId: String, s: JSONObject): JSONObject = JSONObject()
    .put("utteranceId", s.optString("utteranceId"))
    .put("sessionId", sessionId)
    .put("quoteSnapshot", textOf(s))
    .put("speakerProfileId", s.opt("speakerProfileId") ?: JSONObject.NULL)
    .put("segmentId", segmentOf(state, sessionId, s)?.optString("segmentId") ?: JSONObject.NULL)
    .put("startOffsetMs", s.optLong("startOffsetMs"))
    .put("endOffsetMs", s.optLong("endOffsetMs"))

private fun newItem(runId: String, sessionId: String?, type: String, title: String): JSONObject = JSONObject()
    .put("id", newId())
    .put("type", type)
    .put("title", title)
    .put("body", JSONObject.NULL)
    .put("state", "CANDIDATE")
    .put("aiRunId", runId)
    .put("anchors", JSONArray())
    .put("sessionId", sessionId ?: JSONObject.NULL)
    .put("createdAt", nowIso())

/** "投入" when the sentences fill at least half of the time of the segments they are in, else "平静". */
private fun overallMood(state: StandInState, sessionId: String, sentences: List<JSONObject>): String {
    val segments = sentences.mapNotNull { segmentOf(state, sessionId, it) }.distinctBy { it.optString("segmentId") }
    val recorded = segments.sumOf { it.optLong("durationMs") }
    return if (recorded > 0 && sentences.sumOf { spanOf(it) } * 2 >= recorded) "投入" else "平静"
}

/** The [n] most frequent words: latin words and numbers of two or more characters, and pairs of Chinese characters. */
private fun frequentWords(texts: List<String>, n: Int): List<String> {
    val counts = LinkedHashMap<String, Int>()
    texts.forEach { text ->
        Regex("[A-Za-z][A-Za-z0-9]+").findAll(text).forEach { counts.merge(it.value.lowercase(), 1, Int::plus) }
        Regex("\\p{IsHan}{2,}").findAll(text).forEach { run ->
            run.value.windowed(2).forEach { counts.merge(it, 1, Int::plus) }
        }
    }
    return counts.entries.sortedByDescending { it.value }.take(n).map { it.key }
}

private fun polish(text: String): String {
    val tidy = text.replace(FILLERS, "").replace(Regex("\\s+"), " ").replace(Regex("([，。！？,.!?])\\1+"), "$1")
        .replace(Regex("^[，,\\s]+"), "").trim()
    return if (tidy.isNotEmpty() && (tidy.last().isLetterOrDigit())) "$tidy。" else tidy
}

private fun zoneOf(session: JSONObject): ZoneId =
    runCatching { ZoneId.of(session.optString("timezoneId")) }.getOrDefault(ZoneId.systemDefault())

private fun localDateOf(session: JSONObject): LocalDate? =
    instantOf(session.optString("startedAt"))?.atZone(zoneOf(session))?.toLocalDate()

private fun timeOf(session: JSONObject): String =
    instantOf(session.optString("startedAt"))?.atZone(zoneOf(session))?.toLocalTime()?.toString()?.take(5) ?: ""

/** An ISO time with an offset or a Z, or null. */
private fun instantOf(iso: String): Instant? = runCatching { OffsetDateTime.parse(iso).toInstant() }.getOrNull()
