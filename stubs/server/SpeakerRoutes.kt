/*
 * Part of the stand-in for the app's server (see StandInServer.kt): speakers and voiceprint merge
 * suggestions, as transcript/TranscriptApi.kt calls them. It makes speakers from the speaker
 * embeddings the app sent with each segment (one per VAD interval, "speakerEmbeddings"):
 * - Method: within a session, the embeddings of its verified segments are clustered by cosine
 *   similarity with average linkage (the two groups whose pairs are most alike on average are joined
 *   while that average is at least SAME_VOICE). Each group joins the session's profile whose centroid
 *   (mean vector) is at least SAME_VOICE alike, or becomes a new profile "发言人 N" (N counts the
 *   session's profiles from 1). Embeddings clustered once keep their profile; later segments add to it.
 * - Threshold: SAME_VOICE = 0.993. It suits the embeddings the app computes in this build (its model
 *   asset is a stand-in whose vectors for different voices lie close together); a real speaker model
 *   would want a far lower one.
 * - Each sentence (TranscriptRoutes.kt's UTTERANCES rows) gets the profile of the embedding whose
 *   interval overlaps it most in its segment, unless the user assigned it; its speaker fields follow
 *   renames and merges.
 * - Suggestions: two profiles of the same device that share no session and whose centroids are at
 *   least SAME_VOICE alike; applying one merges the second into the first.
 * Rename, lock, merge, assign and the suggestions change this state.
 */
package com.ixrator.card.stubs

import com.ixrator.card.stubs.StandInState.Companion.SESSIONS
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/** Cosine similarity at or above which two voices count as one speaker. */
const val SAME_VOICE = 0.993

/** profileId -> {profileId, ownerDeviceId, sessionId (where it was found), kind, displayName, unknownSequenceNo, status, revision, mergedInto, createdAt} */
const val SPEAKER_PROFILES = "speakerProfiles"
/** "segmentId#sequenceNo" -> one uploaded embedding: {sessionId, segmentId, segmentSequenceNo, startMs, endMs, vector, profileId} */
const val SPEAKER_VOICES = "speakerVoices"

fun speakerRoutes(server: StandInServer) {
    val state = server.state

    server.route("GET", "/speakers") { req ->
        syncSpeakers(state, req.deviceId!!)
        val profiles = profilesOf(state, req.deviceId).filter { it.optString("status") != "MERGED" }
        jsonReply(200, JSONObject().put("profiles", JSONArray(profiles.map { profileJson(state, it) })))
    }

    server.route("PUT", "/speakers/{profileId}") { req ->
        syncSpeakers(state, req.deviceId!!)
        val profile = liveProfile(state, req.deviceId, req.param("profileId"))
        if (profile.optString("status") == "LOCKED") fail(409, "SPEAKER_LOCKED", "profile is locked")
        val name = req.json().optString("displayName").trim()
        profile.put("displayName", if (name.isEmpty()) JSONObject.NULL else name)
            .put("kind", if (name.isEmpty()) "UNKNOWN" else "KNOWN")
            .put("revision", profile.optInt("revision") + 1)
        syncSpeakers(state, req.deviceId)
        jsonReply(200, profileJson(state, profile))
    }

    server.route("PUT", "/speakers/{profileId}/lock") { req ->
        syncSpeakers(state, req.deviceId!!)
        val profile = liveProfile(state, req.deviceId, req.param("profileId"))
        val locked = req.json().optBoolean("locked")
        profile.put("status", if (locked) "LOCKED" else "ACTIVE").put("revision", profile.optInt("revision") + 1)
        jsonReply(200, profileJson(state, profile))
    }

    server.route("POST", "/speakers/merge") { req ->
        syncSpeakers(state, req.deviceId!!)
        val ids = req.json().optJSONArray("profileIds") ?: fail(422, "VALIDATION_FAILED", "profileIds is required")
        val profiles = (0 until ids.length()).map { ids.getString(it) }.distinct().map { liveProfile(state, req.deviceId, it) }
        if (profiles.size < 2) fail(422, "VALIDATION_FAILED", "two or more profiles are needed")
        val main = profiles.first()
        profiles.drop(1).forEach { mergeInto(state, main, it) }
        syncSpeakers(state, req.deviceId)
        jsonReply(200, JSONObject().put("mainProfile", profileJson(state, main))
            .put("mergedProfileIds", JSONArray(profiles.drop(1).map { it.getString("profileId") })))
    }

    server.route("GET", "/speakers/{profileId}/utterances") { req ->
        syncSpeakers(state, req.deviceId!!)
        val profile = ownProfile(state, req.deviceId, req.param("profileId"))
        val sessions = state.table(SESSIONS)
        val utterances = sentencesOf(state, profile.getString("profileId"))
            .sortedWith(compareBy({ sessions[it.optString("sessionId")]?.optString("startedAt") ?: "" }, { it.optInt("sequenceNo") }))
            .map { s ->
                JSONObject()
                    .put("utteranceId", s.optString("utteranceId"))
                    .put("sequenceNo", s.optInt("sequenceNo"))
                    .put("clusterId", s.optString("speakerClusterId"))
                    .put("sessionId", s.optString("sessionId"))
                    .put("sessionStartedAt", sessions[s.optString("sessionId")]?.optString("startedAt") ?: "")
                    .put("startOffsetMs", s.optLong("startOffsetMs"))
                    .put("endOffsetMs", s.optLong("endOffsetMs"))
                    .put("text", s.optString("displayText").ifBlank { s.optString("text") })
            }
        jsonReply(200, JSONObject().put("profile", profileJson(state, profile)).put("utterances", JSONArray(utterances)))
    }

    server.route("GET", "/speakers/suggestions") { req ->
        syncSpeakers(state, req.deviceId!!)
        val list = suggestionsOf(state, req.deviceId).map { s ->
            JSONObject().put("suggestionId", s.id).put("score", s.score)
                .put("profileA", profileJson(state, s.a)).put("profileB", profileJson(state, s.b))
        }
        jsonReply(200, JSONObject().put("suggestions", JSONArray(list)))
    }

    server.route("POST", "/speakers/suggestions/apply") { req ->
        syncSpeakers(state, req.deviceId!!)
        val id = req.json().optString("suggestionId")
        // A suggestion that no longer holds (its profiles merged or changed since) is answered ok=false.
        val s = suggestionsOf(state, req.deviceId).firstOrNull { it.id == id }
            ?: return@route jsonReply(200, JSONObject().put("ok", false))
        mergeInto(state, s.a, s.b)
        syncSpeakers(state, req.deviceId)
        jsonReply(200, JSONObject().put("ok", true).put("mainProfile", profileJson(state, s.a)))
    }

    server.route("POST", "/speakers/suggestions/apply-all") { req ->
        syncSpeakers(state, req.deviceId!!)
        var applied = 0
        // Centroids change with each merge, so the suggestions are made again after each one.
        while (true) {
            val s = suggestionsOf(state, req.deviceId).firstOrNull() ?: break
            mergeInto(state, s.a, s.b)
            applied++
        }
        syncSpeakers(state, req.deviceId)
        jsonReply(200, JSONObject().put("applied", applied))
    }

    server.route("POST", "/speakers/utterances/{utteranceId}/assign") { req ->
        syncSpeakers(state, req.deviceId!!)
        val utteranceId = req.param("utteranceId")
        val sentence = state.table(UTTERANCES).values.firstOrNull { it.optString("utteranceId") == utteranceId }
            ?.takeIf { state.table(SESSIONS)[it.optString("sessionId")]?.optString("ownerDeviceId") == req.deviceId }
            ?: fail(404, "UTTERANCE_NOT_FOUND", "no utterance $utteranceId")
        val body = req.json()
        val target = if (body.isNull("profileId")) null else liveProfile(state, req.deviceId, body.getString("profileId"))
        sentence.put("speakerAssigned", true).put("speakerProfileId", target?.getString("profileId") ?: JSONObject.NULL)
        // The sentence's voiceprint goes with it, so the profiles' centroids follow the user.
        voiceOf(state, sentence)?.put("profileId", target?.getString("profileId") ?: JSONObject.NULL)
        syncSpeakers(state, req.deviceId)
        jsonReply(200, JSONObject().put("ok", true))
    }
}

/**
 * Clusters the not yet clustered embeddings of every session of [deviceId] and sets the speaker
 * fields of their sentences: speakerProfileId, speakerDisplayName (the profile's name or "发言人 N"),
 * speakerKind, speakerLabel ("SPEAKER_0N") and speakerClusterId (the embedding it was matched to). The transcript routes call it before they serve sentences.
 */
fun syncSpeakers(state: StandInState, deviceId: String) {
    val sessions = state.table(SESSIONS).values.filter { it.optString("ownerDeviceId") == deviceId }
    sessions.forEach { clusterSession(state, it) }
    val profiles = state.table(SPEAKER_PROFILES)
    val ids = sessions.map { it.getString("sessionId") }.toSet()
    state.table(UTTERANCES).values.filter { it.optString("sessionId") in ids }.forEach { s ->
        val voice = voiceOf(state, s)
        val id = if (s.optBoolean("speakerAssigned")) s.optString("speakerProfileId").takeIf { !s.isNull("speakerProfileId") && it.isNotEmpty() }
            else voice?.optString("profileId")?.takeIf { !voice.isNull("profileId") }
        val profile = id?.let { resolve(state, it) }?.let { profiles[it] }
        s.put("speakerProfileId", profile?.getString("profileId") ?: JSONObject.NULL)
            .put("speakerDisplayName", profile?.let { labelOf(it) } ?: JSONObject.NULL)
            .put("speakerKind", profile?.optString("kind") ?: JSONObject.NULL)
            .put("speakerLabel", profile?.let { "SPEAKER_%02d".format(it.optInt("unknownSequenceNo")) } ?: JSONObject.NULL)
            .put("speakerClusterId", voice?.let { "${it.optString("segmentId")}#${it.optInt("sequenceNo")}" } ?: JSONObject.NULL)
    }
}

private class Voice(val key: String, val segment: JSONObject, val embedding: JSONObject, val vector: DoubleArray)

private class Suggestion(val id: String, val score: Double, val a: JSONObject, val b: JSONObject)

private fun clusterSession(state: StandInState, session: JSONObject) {
    val sessionId = session.getString("sessionId")
    val voices = state.table(SPEAKER_VOICES)
    val fresh = state.segmentsOf(sessionId).filter { it.optString("state") == "VERIFIED" }.flatMap { segment ->
        val list = segment.optJSONArray("speakerEmbeddings") ?: JSONArray()
        (0 until list.length()).mapNotNull { i ->
            val e = list.optJSONObject(i) ?: return@mapNotNull null
            val key = "${segment.getString("segmentId")}#${e.optInt("sequenceNo")}"
            val v = e.optJSONArray("vector") ?: return@mapNotNull null
            if (key in voices || v.length() == 0) null else Voice(key, segment, e, DoubleArray(v.length()) { v.getDouble(it) })
        }
    }
    if (fresh.isEmpty()) return
    val profiles = state.table(SPEAKER_PROFILES)
    // The live profiles that this session's voices already belong to.
    val known = voices.values.filter { it.optString("sessionId") == sessionId && !it.isNull("profileId") }
        .mapNotNull { resolve(state, it.getString("profileId")) }.distinct().mapNotNull { profiles[it] }
    var next = profiles.values.filter { it.optString("sessionId") == sessionId }.maxOfOrNull { it.optInt("unknownSequenceNo") } ?: 0
    val taken = known.toMutableList()
    for (group in averageLinkage(fresh.map { it.vector })) {
        val center = centroid(group.map { fresh[it].vector })
        val best = taken.maxByOrNull { cosine(center, centroidOf(state, it.getString("profileId"))) }
        val profile = if (best != null && cosine(center, centroidOf(state, best.getString("profileId"))) >= SAME_VOICE) best else {
            next++
            JSONObject()
                .put("profileId", "spk-" + sha256Hex("$sessionId#${fresh[group.first()].key}".toByteArray()).take(16))
                .put("ownerDeviceId", session.optString("ownerDeviceId"))
                .put("sessionId", sessionId)
                .put("kind", "UNKNOWN")
                .put("displayName", JSONObject.NULL)
                .put("unknownSequenceNo", next)
                .put("status", "ACTIVE")
                .put("revision", 1)
                .put("createdAt", nowIso())
                .also { profiles[it.getString("profileId")] = it; taken += it }
        }
        group.forEach { i ->
            val v = fresh[i]
            voices[v.key] = JSONObject()
                .put("sessionId", sessionId)
                .put("segmentId", v.segment.getString("segmentId"))
                .put("segmentSequenceNo", v.segment.optInt("sequenceNo"))
                .put("sequenceNo", v.embedding.optInt("sequenceNo"))
                .put("startMs", v.embedding.optLong("startMs"))
                .put("endMs", v.embedding.optLong("endMs"))
                .put("vector", JSONArray(v.vector))
                .put("profileId", profile.getString("profileId"))
        }
    }
}

/** Groups of indexes into [vectors]: average-linkage clustering, joining while the best average similarity is at least SAME_VOICE. */
private fun averageLinkage(vectors: List<DoubleArray>): List<List<Int>> {
    val sim = Array(vectors.size) { i -> DoubleArray(vectors.size) { j -> cosine(vectors[i], vectors[j]) } }
    val groups = vectors.indices.map { mutableListOf(it) }.toMutableList()
    while (groups.size > 1) {
        var best = -2.0
        var pair = 0 to 0
        for (a in groups.indices) for (b in a + 1 until groups.size) {
            val avg = groups[a].sumOf { i -> groups[b].sumOf { j -> sim[i][j] } } / (groups[a].size * groups[b].size)
            if (avg > best) { best = avg; pair = a to b }
        }
        if (best < SAME_VOICE) break
        groups[pair.first].addAll(groups.removeAt(pair.second))
    }
    return groups
}

private fun suggestionsOf(state: StandInState, deviceId: String): List<Suggestion> {
    val live = profilesOf(state, deviceId).filter { it.optString("status") != "MERGED" }
    val sessions = live.associate { p -> p.getString("profileId") to sessionsOf(state, p.getString("profileId")) }
    val out = ArrayList<Suggestion>()
    for (i in live.indices) for (j in i + 1 until live.size) {
        val (p, q) = live[i] to live[j]
        if (p.optString("status") == "LOCKED" && q.optString("status") == "LOCKED") continue
        if (sessions.getValue(p.getString("profileId")).any { it in sessions.getValue(q.getString("profileId")) }) continue
        val score = cosine(centroidOf(state, p.getString("profileId")), centroidOf(state, q.getString("profileId")))
        if (score < SAME_VOICE) continue
        // The profile that stays: a locked one, else a named one, else the one with more sentences.
        val (a, b) = listOf(p, q).sortedWith(compareBy(
            { if (it.optString("status") == "LOCKED") 0 else 1 },
            { if (it.optString("kind") == "KNOWN") 0 else 1 },
            { -sentencesOf(state, it.getString("profileId")).size },
            { it.optString("createdAt") },
        )).let { it[0] to it[1] }
        val id = "sg-" + sha256Hex("${a.getString("profileId")}+${b.getString("profileId")}".toByteArray()).take(16)
        out += Suggestion(id, score, a, b)
    }
    return out.sortedByDescending { it.score }
}

/** Moves the voices and sentences of [other] to [main] and marks [other] merged into it. */
private fun mergeInto(state: StandInState, main: JSONObject, other: JSONObject) {
    if (other.optString("status") == "LOCKED") fail(409, "SPEAKER_LOCKED", "a locked profile cannot be merged away")
    val from = other.getString("profileId")
    val to = main.getString("profileId")
    state.table(SPEAKER_VOICES).values.filter { it.optString("profileId") == from }.forEach { it.put("profileId", to) }
    state.table(UTTERANCES).values.filter { it.optBoolean("speakerAssigned") && it.optString("speakerProfileId") == from }
        .forEach { it.put("speakerProfileId", to) }
    other.put("status", "MERGED").put("mergedInto", to).put("revision", other.optInt("revision") + 1)
    main.put("revision", main.optInt("revision") + 1)
}

private fun profilesOf(state: StandInState, deviceId: String): List<JSONObject> =
    state.table(SPEAKER_PROFILES).values.filter { it.optString("ownerDeviceId") == deviceId }

private fun ownProfile(state: StandInState, deviceId: String, profileId: String): JSONObject =
    state.table(SPEAKER_PROFILES)[profileId]?.takeIf { it.optString("ownerDeviceId") == deviceId }
        ?: fail(404, "SPEAKER_NOT_FOUND", "no speaker profile $profileId")

private fun liveProfile(state: StandInState, deviceId: String, profileId: String): JSONObject =
    ownProfile(state, deviceId, profileId).also {
        if (it.optString("status") == "MERGED") fail(409, "SPEAKER_MERGED", "profile $profileId was merged into ${it.optString("mergedInto")}")
    }

/** The live profile that [profileId] is, or was merged into. */
private fun resolve(state: StandInState, profileId: String): String? {
    var id = profileId
    repeat(100) {
        val p = state.table(SPEAKER_PROFILES)[id] ?: return null
        if (p.optString("status") != "MERGED") return id
        id = p.optString("mergedInto")
    }
    return null
}

private fun labelOf(profile: JSONObject): String =
    profile.optString("displayName").takeIf { !profile.isNull("displayName") && it.isNotBlank() }
        ?: "发言人 ${profile.optInt("unknownSequenceNo")}"

private fun sentencesOf(state: StandInState, profileId: String): List<JSONObject> =
    state.table(UTTERANCES).values.filter { it.optString("speakerProfileId") == profileId }

private fun sessionsOf(state: StandInState, profileId: String): Set<String> =
    (state.table(SPEAKER_VOICES).values.filter { it.optString("profileId") == profileId }.map { it.optString("sessionId") } +
        sentencesOf(state, profileId).map { it.optString("sessionId") }).toSet()

private fun profileJson(state: StandInState, profile: JSONObject): JSONObject {
    val id = profile.getString("profileId")
    val sentences = sentencesOf(state, id)
    return JSONObject()
        .put("profileId", id)
        .put("kind", profile.optString("kind"))
        .put("displayName", profile.opt("displayName") ?: JSONObject.NULL)
        .put("displayLabel", labelOf(profile))
        .put("unknownSequenceNo", profile.optInt("unknownSequenceNo"))
        .put("status", profile.optString("status"))
        .put("revision", profile.optInt("revision"))
        .put("speakerCount", sentences.size)
        .put("sessionCount", sessionsOf(state, id).size)
}

/** The uploaded voice of [sentence]: the embedding of its segment whose interval overlaps it most. */
private fun voiceOf(state: StandInState, sentence: JSONObject): JSONObject? {
    val sessionId = sentence.optString("sessionId")
    val start = sentence.optLong("startOffsetMs")
    val end = sentence.optLong("endOffsetMs")
    return state.table(SPEAKER_VOICES).values
        .filter { it.optString("sessionId") == sessionId && it.optInt("segmentSequenceNo") == sentence.optInt("segmentSequenceNo") }
        .map { it to minOf(end, it.optLong("endMs")) - maxOf(start, it.optLong("startMs")) }
        .filter { it.second > 0 }
        .maxByOrNull { it.second }?.first
}

private fun centroidOf(state: StandInState, profileId: String): DoubleArray =
    centroid(state.table(SPEAKER_VOICES).values.filter { it.optString("profileId") == profileId }.map { v ->
        val a = v.getJSONArray("vector")
        DoubleArray(a.length()) { a.getDouble(it) }
    })

private fun centroid(vectors: List<DoubleArray>): DoubleArray {
    if (vectors.isEmpty()) return DoubleArray(0)
    val sum = DoubleArray(vectors.maxOf { it.size })
    vectors.forEach { v -> v.indices.forEach { sum[it] += v[it] } }
    return sum.map { it / vectors.size }.toDoubleArray()
}

private fun cosine(a: DoubleArray, b: DoubleArray): Double {
    if (a.isEmpty() || a.size != b.size) return -1.0
    var dot = 0.0
    var na = 0.0
    var nb = 0.0
    for (i in a.indices) { dot += a[i] * b[i]; na += a[i] * a[i]; nb += b[i] * b[i] }
    return if (na == 0.0 || nb == 0.0) -1.0 else dot / sqrt(na * nb)
}
