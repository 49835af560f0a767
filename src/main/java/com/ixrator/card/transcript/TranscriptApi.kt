/*
 * Sends blocking HTTP requests to a transcript, speaker, search and AI-content REST server and
 * turns each reply into the DTOs built by the parser objects. Each public method builds a path and
 * an optional JSON body, then calls getJson, postJson or putJson; saveRevision and
 * setTranscriptionInterval open their own connections with the same steps. The org.json tree is
 * turned into plain Maps and Lists by jsonObjectToMap and jsonValueToPlain before a parser sees
 * it. The object keeps no mutable state: every call opens its own connection, sends the Bearer
 * token and disconnects in finally. Failures inside the request steps come out as
 * TranscriptApiException.
 */
package com.ixrator.card.transcript

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * `/recording-sessions` などの REST 呼び出し。認証は Bearer のみ。
 * 非 2xx 応答・通信エラーはすべて [TranscriptApiException] に正規化する。
 */
@Suppress("UNCHECKED_CAST")
object TranscriptApi {
    /**
     * Connect timeout of 15 s, shared by every request in this object.
     */
    private const val CONNECT_TIMEOUT_MS = 15_000
    /**
     * Limit of 60 s on each blocking wait for response data, not on the whole transfer.
     */
    private const val READ_TIMEOUT_MS = 60_000

    /**
     * A null httpStatus means no HTTP status was obtained, and errorCode is then "NETWORK".
     * Otherwise errorCode is the server's "code" field: "" if the body is JSON without that key,
     * "UNKNOWN" if the body is not JSON. The message is "http_<status>" or the message of the
     * underlying exception.
     */
    class TranscriptApiException(
        val httpStatus: Int?,
        val errorCode: String?,
        message: String,
    ) : Exception(message)

    /** セッション一覧。 */
    fun listSessions(baseUrl: String, token: String): List<SessionSummaryDto> {
        /**
         * The body is read as text because this endpoint returns a top-level array, not an object.
         */
        val text = getJson(baseUrl, "/recording-sessions", token)
        val arr = JSONArray(text)
        /**
         * Each element is cast to a map. An element that is not a JSON object throws
         * ClassCastException here, outside getJson's try, so it is not wrapped.
         */
        val list = (0 until arr.length()).map { jsonValueToPlain(arr.get(it)) as Map<String, Any?> }
        return TranscriptParser.parseSessionList(list)
    }

    /** 1セッションの文字起こし詳細。 */
    fun getTranscript(baseUrl: String, token: String, sessionId: String): TranscriptDetailDto? {
        val text = getJson(baseUrl, "/recording-sessions/$sessionId/transcript", token)
        // JSONObject(text) runs after getJson has returned, so a 2xx body that is not a JSON
        // object throws JSONException to the caller, not TranscriptApiException.
        return TranscriptParser.parseTranscriptDetail(jsonObjectToMap(JSONObject(text)))
    }

    /** Failed task の手動再試行 (`POST /tasks/:id/requeue`)。新しい state を返す。 */
    fun requeueTask(baseUrl: String, token: String, taskId: String): String {
        // The body is an empty JSON object; the task id in the path is all the server gets.
        val reply = postJson(baseUrl, "/tasks/$taskId/requeue", token, JSONObject())
        // A reply with no "state" (including an empty reply, which postJson turns into {}) is
        // reported as "QUEUED".
        return reply.optString("state", "QUEUED")
    }

    // ── 修正・校正 (revision) API ──

    /**
     * 発話 [sequenceNo] に校正 [afterText] を提出する (`POST /revision`)。
     * 毎回新しい `Idempotency-Key` を付けて送る。
     */
    fun saveRevision(baseUrl: String, token: String, sessionId: String, sequenceNo: Int, afterText: String): RevisionResponseDto {
        val body = JSONObject().put("afterText", afterText)
        // trimEnd removes every trailing slash from the base, so a base ending in "api//" still
        // joins the path with a single slash.
        val conn = URL(baseUrl.trimEnd('/') + "/recording-sessions/$sessionId/utterances/$sequenceNo/revision")
            .openConnection() as HttpURLConnection
        // Errors are mapped the same way as in postJson, but this method also sends an
        // Idempotency-Key header.
        return try {
            conn.apply {
                requestMethod = "POST"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                // A 3xx reply is not followed; it falls into the non-2xx branch and becomes a
                // TranscriptApiException with that status.
                instanceFollowRedirects = false
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "application/json")
                // The key is made inside this call, so two calls for the same edit carry different
                // keys.
                setRequestProperty("Idempotency-Key", UUID.randomUUID().toString())
                setRequestProperty("X-App-Version", "0.9.10-phase9")
                doOutput = true
            }
            // Writing the body sends the request; the responseCode read below blocks until the
            // status line arrives.
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // errorStream may be null when the server sent no error body, and the elvis below
            // turns that into "".
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
            if (code !in 200..299) {
                // optString gives "" when "code" is missing; only an unparseable body (such as "")
                // makes runCatching yield null, which becomes "UNKNOWN".
                val errCode = runCatching { JSONObject(text).optString("code") }.getOrNull()
                throw TranscriptApiException(code, errCode ?: "UNKNOWN", "http_$code")
            }
            // Parsing stays inside the try, so a malformed 2xx body or a parser exception is
            // rethrown as TranscriptApiException(null, "NETWORK", …).
            RevisionSearchParser.parseRevisionResponse(jsonObjectToMap(JSONObject(text)))
        } catch (e: TranscriptApiException) {
            // Rethrown as is so the generic catch below does not turn an HTTP error into a NETWORK
            // one.
            throw e
        } catch (e: Exception) {
            throw TranscriptApiException(null, "NETWORK", e.message ?: "network_error")
        } finally {
            // Runs on success and on failure, so no connection is left open.
            conn.disconnect()
        }
    }

    /**
     * セッション [sessionId] の修正履歴を取得する (`GET /revisions`)。
     */
    fun getRevisions(baseUrl: String, token: String, sessionId: String): RevisionHistoryDto {
        val text = getJson(baseUrl, "/recording-sessions/$sessionId/revisions", token)
        // JSON parsing happens outside getJson's try, so a malformed body surfaces as
        // JSONException.
        return RevisionSearchParser.parseRevisionHistory(jsonObjectToMap(JSONObject(text)))
    }

    // ── 文字起こし時間間隔 (transcription interval) API ──

    /** 現在の文字起こし間隔 (分) を取得する (`GET /settings/transcription` → `intervalMinutes`、無ければ 30)。 */
    fun getTranscriptionInterval(baseUrl: String, token: String): Int {
        val text = getJson(baseUrl, "/settings/transcription", token)
        // A missing or non-numeric "intervalMinutes" yields 30; an empty 2xx body throws
        // JSONException instead.
        return JSONObject(text).optInt("intervalMinutes", 30)
    }

    /** 文字起こし間隔を設定する (`PUT /settings/transcription`)。サーバが返した値 (無ければ [minutes]) を返す。 */
    fun setTranscriptionInterval(baseUrl: String, token: String, minutes: Int): Int {
        // minutes is sent as given; no range check is done on the client.
        val body = JSONObject().put("intervalMinutes", minutes)
        val conn = URL(baseUrl.trimEnd('/') + "/settings/transcription").openConnection() as HttpURLConnection
        // Same request steps as putJson, except that the result is read inside the try and an
        // empty 2xx body is not replaced by {}.
        return try {
            conn.apply {
                requestMethod = "PUT"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                instanceFollowRedirects = false
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("X-App-Version", "0.9.12-phase9")
                doOutput = true
            }
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
            if (code !in 200..299) {
                val errCode = runCatching { JSONObject(text).optString("code") }.getOrNull()
                throw TranscriptApiException(code, errCode ?: "UNKNOWN", "http_$code")
            }
            // If the server echoes no "intervalMinutes", the requested value is returned. An empty
            // body makes JSONObject("") throw, which the catch below reports as NETWORK.
            JSONObject(text).optInt("intervalMinutes", minutes)
        } catch (e: TranscriptApiException) {
            throw e
        } catch (e: Exception) {
            throw TranscriptApiException(null, "NETWORK", e.message ?: "network_error")
        } finally {
            conn.disconnect()
        }
    }

    /** 今すぐ文字起こし (`POST /transcription/run-now`)。 */
    fun runTranscriptionNow(baseUrl: String, token: String): Boolean {
        val reply = postJson(baseUrl, "/transcription/run-now", token, JSONObject())
        // Only the exact status "STARTED" counts as true; a missing status or any other value
        // gives false.
        return reply.optString("status") == "STARTED"
    }

    // ── 話者名寄せ ──

    fun listSpeakers(baseUrl: String, token: String): List<SpeakerProfileDto> {
        // getJson returns text, so an error from JSONObject here is not wrapped in
        // TranscriptApiException.
        val parsed = jsonObjectToMap(JSONObject(getJson(baseUrl, "/speakers", token)))
        return SpeakerParser.parseProfileList(parsed)
    }

    /** 表示名を変更する (`PUT /speakers/:id`)。新しい [SpeakerProfileDto] を返す。 */
    fun renameSpeaker(baseUrl: String, token: String, profileId: String, displayName: String): SpeakerProfileDto? {
        val body = JSONObject().put("displayName", displayName)
        // A blank 2xx reply becomes {} in putJson, so the parser receives an empty map.
        val reply = putJson(baseUrl, "/speakers/$profileId", token, body)
        return SpeakerParser.parseProfile(jsonObjectToMap(reply))
    }

    /**
     * 複数のプロファイルを 1 つに統合する (`POST /speakers/merge`)。
     * 応答の `mainProfile` を返す (無ければ null)。
     */
    fun mergeSpeakers(baseUrl: String, token: String, profileIds: List<String>): SpeakerProfileDto? {
        // The ids are copied in list order; duplicates and an empty list are sent unchanged.
        val body = JSONObject().put("profileIds", JSONArray().also { arr -> profileIds.forEach { arr.put(it) } })
        val reply = postJson(baseUrl, "/speakers/merge", token, body)
        // A reply without an object-valued "mainProfile" returns null without calling the parser.
        val mainJson = reply.optJSONObject("mainProfile") ?: return null
        return SpeakerParser.parseProfile(jsonObjectToMap(mainJson))
    }

    /** ACTIVE ⇄ LOCKED を切り替える (`PUT /speakers/:id/lock`)。 */
    fun lockSpeaker(baseUrl: String, token: String, profileId: String, locked: Boolean): Boolean {
        val body = JSONObject().put("locked", locked)
        val reply = putJson(baseUrl, "/speakers/$profileId/lock", token, body)
        // true only when the server's status matches the requested state: locked=true needs
        // "LOCKED", locked=false needs "ACTIVE". A missing status gives "" and thus false.
        return reply.optString("status") == if (locked) "LOCKED" else "ACTIVE"
    }

    /** プロファイルの発話一覧を取得する (`GET /speakers/:id/utterances`)。 */
    fun getProfileUtterances(baseUrl: String, token: String, profileId: String): ProfileDetailDto {
        val parsed = jsonObjectToMap(JSONObject(getJson(baseUrl, "/speakers/$profileId/utterances", token)))
        return SpeakerParser.parseProfileDetail(parsed)
    }

    /** 同一人物候補の提案一覧。 */
    fun getSpeakerSuggestions(baseUrl: String, token: String): List<SpeakerSuggestionDto> {
        // The suggestions arrive inside a JSON object, which the parser unpacks.
        val parsed = jsonObjectToMap(JSONObject(getJson(baseUrl, "/speakers/suggestions", token)))
        return SpeakerParser.parseSuggestions(parsed)
    }

    /** 提案を承認し 2 プロファイルを統合する (`POST /speakers/suggestions/apply`)。 */
    fun applySuggestion(baseUrl: String, token: String, suggestionId: String): Boolean {
        val body = JSONObject().put("suggestionId", suggestionId)
        val reply = postJson(baseUrl, "/speakers/suggestions/apply", token, body)
        // A reply without "ok", including an empty one, counts as false.
        return reply.optBoolean("ok", false)
    }

    /** 提案をサーバ側で一括適用する (`POST /speakers/suggestions/apply-all`)。適用件数を返す。 */
    fun applyAllSuggestions(baseUrl: String, token: String): Int {
        val reply = postJson(baseUrl, "/speakers/suggestions/apply-all", token, JSONObject())
        // A missing "applied" count is reported as 0.
        return reply.optInt("applied", 0)
    }

    /**
     * 発話 [utteranceId] を既存プロファイル [profileId] に手動割当する
     * (`POST /speakers/utterances/:id/assign`)。
     */
    fun assignUtterance(baseUrl: String, token: String, utteranceId: String, profileId: String?): Boolean {
        // With a null profileId, org.json's put removes the key, so the body is {} rather than
        // {"profileId":null}.
        val body = JSONObject().put("profileId", profileId)
        val reply = postJson(baseUrl, "/speakers/utterances/$utteranceId/assign", token, body)
        // Like applySuggestion, success needs an explicit "ok": true in the reply.
        return reply.optBoolean("ok", false)
    }

    // ── 検索 ──

    fun search(
        baseUrl: String,
        token: String,
        query: String,
        sessionId: String?,
        dateFrom: String?,
        dateTo: String?,
    ): SearchResultsDto {
        // Only the query text is URL-encoded; sessionId and the dates are appended as given. For
        // query "a b", sessionId "s1" and blank dates the string is "q=a+b&sessionId=s1".
        val params = buildList {
            add("q=" + URLEncoder.encode(query, "UTF-8"))
            if (!sessionId.isNullOrBlank()) add("sessionId=${sessionId}")
            if (!dateFrom.isNullOrBlank()) add("dateFrom=${dateFrom}")
            if (!dateTo.isNullOrBlank()) add("dateTo=${dateTo}")
        }.joinToString("&")
        // The query string is appended to the path, so getJson trims slashes only from the base,
        // not from this string.
        val text = getJson(baseUrl, "/search?$params", token)
        return RevisionSearchParser.parseSearchResults(jsonObjectToMap(JSONObject(text)))
    }

    // ── AI 整理 / 日記 ───────────────────────────────────────

    /** AI コンテンツ一覧 (`GET /ai/contents`)。[sessionId]/[type] で絞り込み。 */
    fun listAiContents(
        baseUrl: String,
        token: String,
        sessionId: String?,
        type: String? = null,
    ): AiContentsDto {
        val params = buildList {
            // Blank values are dropped, and the path has no "?" when both filters are blank.
            if (!sessionId.isNullOrBlank()) add("sessionId=${URLEncoder.encode(sessionId, "UTF-8")}")
            if (!type.isNullOrBlank()) add("type=$type")
        }.joinToString("&")
        val path = if (params.isEmpty()) "/ai/contents" else "/ai/contents?$params"
        val text = getJson(baseUrl, path, token)
        return AiContentParser.parseContents(jsonObjectToMap(JSONObject(text)))
    }

    /** 手動 AI 整理の起動 (`POST /ai/organize/manual`)。 */
    fun manualOrganize(
        baseUrl: String,
        token: String,
        sessionId: String,
        utteranceIds: List<String>,
        includeRecent7d: Boolean,
    ): OrganizeResponseDto {
        // JSONArray(Collection) keeps the ids in list order.
        val body = JSONObject()
            .put("sessionId", sessionId)
            .put("utteranceIds", JSONArray(utteranceIds))
            .put("includeRecent7d", includeRecent7d)
        val reply = postJson(baseUrl, "/ai/organize/manual", token, body)
        return AiContentParser.parseOrganize(jsonObjectToMap(reply))
    }

    /** AI 日記を生成 (`POST /ai/journal`)。[date] が空なら送らない。 */
    fun generateJournal(baseUrl: String, token: String, date: String?): JournalDto {
        // A null or blank date sends {}, leaving the date choice to the server.
        val body = JSONObject().apply { if (!date.isNullOrBlank()) put("date", date) }
        val reply = postJson(baseUrl, "/ai/journal", token, body)
        return AiContentParser.parseJournal(jsonObjectToMap(reply))
    }

    /** 選択した発話のポリッシュ (`POST /ai/polish`)。 */
    fun polishSentences(
        baseUrl: String,
        token: String,
        sessionId: String,
        utteranceIds: List<String>,
    ): PolishResultDto {
        val body = JSONObject()
            .put("sessionId", sessionId)
            .put("utteranceIds", JSONArray(utteranceIds))
        // The request body has the same shape as checkSensitive's; only the endpoint and the
        // parser differ.
        val reply = postJson(baseUrl, "/ai/polish", token, body)
        return AiContentParser.parsePolish(jsonObjectToMap(reply))
    }

    /** センシティブ判定 (`POST /ai/sensitive`)。 */
    fun checkSensitive(
        baseUrl: String,
        token: String,
        sessionId: String,
        utteranceIds: List<String>,
    ): SensitiveResultDto {
        val body = JSONObject()
            .put("sessionId", sessionId)
            .put("utteranceIds", JSONArray(utteranceIds))
        val reply = postJson(baseUrl, "/ai/sensitive", token, body)
        return AiContentParser.parseSensitive(jsonObjectToMap(reply))
    }

    /** AI コンテンツへのフィードバック送信 (`POST /ai/feedback`)。 */
    fun postContentFeedback(
        baseUrl: String,
        token: String,
        contentItemId: String,
        action: String,
        userRevision: String?,
    ): Boolean {
        val body = JSONObject()
            .put("contentItemId", contentItemId)
            .put("action", action)
            .apply { if (!userRevision.isNullOrBlank()) put("userRevision", userRevision) }
        val reply = postJson(baseUrl, "/ai/feedback", token, body)
        // Unlike the other "ok" checks, a reply without "ok" (or an empty one) counts as success.
        return reply.optBoolean("ok", true)
    }

    /** AI 統計の取得 (`GET /ai/stats?period=`)。 */
    fun getAiStats(baseUrl: String, token: String, period: String): AiStatsDto {
        // period goes into the query string without encoding.
        val text = getJson(baseUrl, "/ai/stats?period=$period", token)
        return AiContentParser.parseStats(jsonObjectToMap(JSONObject(text)))
    }

    // ── HTTP primitives ──

    private fun getJson(baseUrl: String, path: String, token: String): String {
        // Returns the raw body text so callers can parse either a JSON array or a JSON object.
        val conn = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        return try {
            conn.apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                // No body is written for GET, so doOutput and Content-Type are left unset.
                instanceFollowRedirects = false
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("X-App-Version", "0.9.2-phase9")
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            // The whole body is read into memory and decoded as UTF-8 whatever charset the server
            // states.
            val text = stream?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
            if (code !in 200..299) {
                val errCode = runCatching { JSONObject(text).optString("code") }.getOrNull()
                throw TranscriptApiException(code, errCode ?: "UNKNOWN", "http_$code")
            }
            // Only the text is returned from inside the try; parsing errors in callers happen
            // after finally has disconnected.
            text
        } catch (e: TranscriptApiException) {
            throw e
        } catch (e: Exception) {
            throw TranscriptApiException(null, "NETWORK", e.message ?: "network_error")
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Shared POST helper: writes the JSON body, maps non-2xx replies to TranscriptApiException and
     * returns the reply as a JSONObject.
     */
    private fun postJson(
        baseUrl: String,
        path: String,
        token: String,
        body: JSONObject,
    ): JSONObject {
        val conn = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        return try {
            conn.apply {
                requestMethod = "POST"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                instanceFollowRedirects = false
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("X-App-Version", "0.9.2-phase9")
                doOutput = true
            }
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
            if (code !in 200..299) {
                val errCode = runCatching { JSONObject(text).optString("code") }.getOrNull()
                throw TranscriptApiException(code, errCode ?: "UNKNOWN", "http_$code")
            }
            // A blank 2xx body, such as an empty 200, becomes {} so callers' opt* defaults apply.
            // A non-blank non-JSON body throws here and is reported as NETWORK.
            JSONObject(text.ifBlank { "{}" })
        } catch (e: TranscriptApiException) {
            throw e
        } catch (e: Exception) {
            throw TranscriptApiException(null, "NETWORK", e.message ?: "network_error")
        } finally {
            conn.disconnect()
        }
    }

    /** PUT 版。[postJson] と同様のエラー正規化。 */
    private fun putJson(baseUrl: String, path: String, token: String, body: JSONObject): JSONObject {
        // Same steps as postJson apart from the method and the version header value.
        val conn = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        return try {
            conn.apply {
                requestMethod = "PUT"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                instanceFollowRedirects = false
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("X-App-Version", "0.10.2")
                doOutput = true
            }
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
            if (code !in 200..299) {
                val errCode = runCatching { JSONObject(text).optString("code") }.getOrNull()
                throw TranscriptApiException(code, errCode ?: "UNKNOWN", "http_$code")
            }
            // Blank replies become {}, which is what lets renameSpeaker pass an empty map to its
            // parser.
            JSONObject(text.ifBlank { "{}" })
        } catch (e: TranscriptApiException) {
            throw e
        } catch (e: Exception) {
            throw TranscriptApiException(null, "NETWORK", e.message ?: "network_error")
        } finally {
            conn.disconnect()
        }
    }

    /** JSONObject → 普通の Map (parser が期待する形に正規化)。 */
    private fun jsonObjectToMap(obj: JSONObject): Map<String, Any> {
        // mutableMapOf keeps the insertion order, so entries follow the order of the key iterator.
        val map = mutableMapOf<String, Any?>()
        for (key in obj.keys()) {
            // Nested objects and arrays are converted recursively, so the parsers see only Maps,
            // Lists, primitives and null.
            map[key] = jsonValueToPlain(obj.get(key))
        }
        // The unchecked cast does nothing at runtime; values may still be null wherever the JSON
        // held null.
        return map as Map<String, Any>
    }

    /** JSON 値 → Any?。配列・オブジェクト・プリミティブを再帰的に Kotlin の普通の型に変換。 */
    private fun jsonValueToPlain(value: Any?): Any? = when (value) {
        is JSONObject -> jsonObjectToMap(value)
        is JSONArray -> (0 until value.length()).map { jsonValueToPlain(value.get(it)) }
        // The JSONObject.NULL sentinel becomes a Kotlin null. Numbers, strings and booleans pass
        // through as the boxed types org.json produced.
        JSONObject.NULL -> null
        else -> value
    }

}
