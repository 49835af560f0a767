/*
 * Keeps one Compose MutableState holder per transcript-related screen and fills it from suspend
 * functions that first read the pairing token, run the server call on Dispatchers.IO, then write
 * the result back on the caller's dispatcher. The session list and the session detail go through
 * the local Room-backed database: the repository refresh stores server data, and the UI state is
 * then always read back from the DAO, so a failed request can still show cached rows. The list,
 * detail and AI-content loaders keep the old content visible while refreshing and show a full
 * spinner only when nothing is cached yet. Write operations return a Boolean or a count and, on
 * success, reload the state they affect.
 */
package com.ixrator.card.transcript

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.ixrator.card.db.TranscriptCacheEntity
import com.ixrator.card.db.UtteranceCacheEntity
import com.ixrator.card.db.IxraTorDatabase
import com.ixrator.card.upload.TokenStore
import com.ixrator.card.upload.UploadConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 转写模块对 UI 暴露的控制器：持有各页状态，编排网络请求与本地缓存。
 */
object TranscriptController {

    /**
     * List screen state; refreshedAtMs is the wall-clock time of the last successful refresh and
     * is carried over unchanged when a later refresh fails.
     */
    data class SessionsUiState(
        val loading: Boolean = false,
        val error: String? = null,
        val sessions: List<TranscriptCacheEntity> = emptyList(),
        val refreshedAtMs: Long? = null,
    )

    /**
     * Detail screen state; openSession treats a value with empty sentences and transcriptState
     * "NO_TRANSCRIPT" as having nothing cached.
     */
    data class DetailUiState(
        val loading: Boolean = false,
        val error: String? = null,
        val sessionId: String = "",
        val transcriptState: String = "NO_TRANSCRIPT",
        val sentences: List<UtteranceCacheEntity> = emptyList(),
        val segments: List<SegmentInfo> = emptyList(),
        val hasAudio: Boolean = false,
        val modelName: String? = null,
        val refreshedAtMs: Long? = null,
        /** 需要定位的句子序号；未指定为 null。 */
        val focusSequenceNo: Int? = null,
        /** session 起始时刻（UTC ms）；无缓存摘要时为 0。 */
        val sessionStartedAtMs: Long = 0,
    )

    /**
     * Search screen state; query is kept on every outcome so the UI can show what the results or
     * error refer to.
     */
    data class SearchUiState(
        val loading: Boolean = false,
        val error: String? = null,
        val query: String = "",
        val results: List<SearchResultDto> = emptyList(),
    )

    /**
     * Every holder starts as null, meaning the screen has not loaded yet; because these are
     * Compose states, each assignment recomposes the readers.
     */
    val sessionsState: MutableState<SessionsUiState?> = mutableStateOf(null)
    val detailState: MutableState<DetailUiState?> = mutableStateOf(null)
    /**
     * Set from loadHistory, which writes null on failure, so a failed load hides any history shown
     * before.
     */
    val historyState: MutableState<RevisionHistoryDto?> = mutableStateOf(null)
    val searchState: MutableState<SearchUiState?> = mutableStateOf(null)
    /** 转写节奏（分钟）；null=未加载。 */
    val transcriptionIntervalState: MutableState<Int?> = mutableStateOf(null)

    /**
     * A new repository is built on every call, over the database instance from
     * IxraTorDatabase.get.
     */
    internal fun repo(context: Context) = TranscriptRepository(IxraTorDatabase.get(context))

    /** 列表：向服务端刷新后从本地缓存读取；失败时仍显示缓存。 */
    suspend fun refreshSessions(context: Context) {
        /**
         * A missing token replaces the whole state, dropping any cached list already on screen,
         * and no network call is made.
         */
        val token = TokenStore.token(context)
        if (token == null) {
            sessionsState.value = SessionsUiState(error = "not_paired")
            return
        }
        // SWR：有缓存就保留旧列表后台静默刷新，不闪屏、不清空；
        // 首次无缓存才全屏转圈。
        val current = sessionsState.value
        /**
         * Example: a list of 3 cached sessions gives hadCache = true, so the old list stays with
         * loading false; a null or empty-list state gives false and the spinner is shown.
         */
        val hadCache = current != null && current.sessions.isNotEmpty()
        /**
         * The non-null assertion holds because hadCache is only true when current is non-null;
         * both branches clear the previous error.
         */
        sessionsState.value = if (hadCache) current!!.copy(loading = false, error = null)
            else (current ?: SessionsUiState()).copy(loading = true, error = null)
        val baseUrl = UploadConfig.baseUrl(context)
        val db = IxraTorDatabase.get(context)
        try {
            // The repository call only writes the cache; the list shown next is read back from the
            // DAO, not taken from the response.
            withContext(Dispatchers.IO) { repo(context).refreshSessions(baseUrl, token) }
            sessionsState.value = SessionsUiState(
                loading = false,
                sessions = db.transcriptCacheDao().allOnce(),
                refreshedAtMs = System.currentTimeMillis(),
            )
        } catch (e: Exception) {
            // current is the state from before this call, so after a failure the timestamp still
            // shows when the data was last actually refreshed, while the list comes from whatever
            // the cache holds.
            val msg = e.message ?: "network_error"
            sessionsState.value = SessionsUiState(loading = false, error = msg,
                sessions = db.transcriptCacheDao().allOnce(),
                refreshedAtMs = current?.refreshedAtMs)
        }
    }

    /** 详情：拉服务端结果后从缓存构建；失败时用缓存兜底。 */
    suspend fun openSession(context: Context, sessionId: String, focusSequenceNo: Int? = null) {
        val token = TokenStore.token(context)
        if (token == null) {
            detailState.value = DetailUiState(error = "not_paired", sessionId = sessionId)
            return
        }
        // SWR：有缓存就保留旧内容后台静默刷新（不闪屏）；
        // 首次无缓存才全屏转圈。
        val old = detailState.value
        // Old content counts as cache only for the same session id. Example: old state for session
        // "A" while opening "B" gives hadCache = false, so a fresh loading state for "B" is shown
        // instead of A's sentences.
        val hadCache = old != null && old.sessionId == sessionId &&
            (old.sentences.isNotEmpty() || old.transcriptState != "NO_TRANSCRIPT")
        // While refreshing, a null focus argument falls back to the old focus, but the final state
        // uses only the argument, so calling without a focus clears it once the refresh finishes.
        detailState.value = if (hadCache) old!!.copy(loading = false,
                focusSequenceNo = focusSequenceNo ?: old.focusSequenceNo)
            else DetailUiState(loading = true, sessionId = sessionId,
                focusSequenceNo = focusSequenceNo)
        val baseUrl = UploadConfig.baseUrl(context)
        val db = IxraTorDatabase.get(context)
        try {
            val dto = withContext(Dispatchers.IO) {
                // fetchSession may return null; its segments then default to empty and
                // detailStateFromCache approximates them from sentences.
                fetchSession(context, baseUrl, token, sessionId)
            }
            detailState.value = detailStateFromCache(db, sessionId, error = null,
                realSegments = dto?.segments ?: emptyList(),
                focusSequenceNo = focusSequenceNo)
        } catch (e: Exception) {
            // The failure path still builds the full detail from cache, with segments always
            // approximated since no server segments arrived.
            detailState.value = detailStateFromCache(db, sessionId, error = e.message ?: "network_error",
                focusSequenceNo = focusSequenceNo)
        }
    }

    /**
     * 由本地缓存构建详情 UI 状态；没有服务端分段时按缓存句子近似生成分段。
     */
    private suspend fun detailStateFromCache(
        db: IxraTorDatabase,
        sessionId: String,
        error: String?,
        realSegments: List<SegmentInfo> = emptyList(),
        focusSequenceNo: Int? = null,
    ): DetailUiState {
        // summary is null for a session with no cached row; the fields below then fall back to
        // "NO_TRANSCRIPT", null and 0.
        val summary = db.transcriptCacheDao().get(sessionId)
        val sentences = db.utteranceCacheDao().forSessionOnce(sessionId)
        // 优先用服务端分段；为空时按句子近似。
        val segments = realSegments.ifEmpty {
            // Cached entities are mapped to SentenceDto so PlaybackTimeline can derive segments
            // from their offsets.
            PlaybackTimeline.approximateSegments(sentences.map { it.toSentenceDto() })
        }
        // hasAudio is derived from the chosen segments, so it can differ between server and
        // approximated segments; refreshedAtMs here is the cache fetch time, not the current
        // clock.
        return DetailUiState(
            loading = false,
            error = error,
            sessionId = sessionId,
            transcriptState = summary?.transcriptState ?: "NO_TRANSCRIPT",
            sentences = sentences,
            segments = segments,
            hasAudio = segments.any { it.hasAudio },
            modelName = summary?.modelName,
            refreshedAtMs = summary?.fetchedAtUtcMs,
            focusSequenceNo = focusSequenceNo,
            sessionStartedAtMs = summary?.sessionStartedAtUtcMs ?: 0L,
        )
    }

    /** 修订保存：写服务端后重新打开详情刷新。未配对或失败返回 false。 */
    suspend fun saveRevision(
        context: Context,
        sessionId: String,
        sequenceNo: Int,
        afterText: String,
    ): Boolean {
        // A missing token returns false before any network call.
        val token = TokenStore.token(context) ?: return false
        val ok = try {
            withContext(Dispatchers.IO) {
                saveRevisionOnServer(context, token, sessionId, sequenceNo, afterText)
            }
            true
        } catch (e: Exception) {
            false
        }
        // The reload passes no focus, so any focused sentence is cleared; openSession catches its
        // own errors, so the returned value reflects only the server save.
        if (ok) openSession(context, sessionId)
        return ok
    }

    /**
     * Without a token the previous history is left untouched; only a failed request clears it.
     */
    suspend fun loadHistory(context: Context, sessionId: String) {
        val token = TokenStore.token(context) ?: return
        try {
            historyState.value = withContext(Dispatchers.IO) {
                loadHistoryFromServer(context, token, sessionId)
            }
        } catch (e: Exception) {
            historyState.value = null
        }
    }

    suspend fun searchAll(context: Context, query: String, dateFrom: String? = null, dateTo: String? = null) {
        val token = TokenStore.token(context) ?: return
        // A blank query returns without touching searchState, so earlier results stay on screen.
        if (query.isBlank()) return
        // The loading state replaces earlier results, so old results disappear during a new
        // search.
        searchState.value = SearchUiState(loading = true, query = query)
        try {
            val r = withContext(Dispatchers.IO) {
                searchAllResults(context, token, query, dateFrom, dateTo)
            }
            searchState.value = SearchUiState(query = query, results = r.results)
        } catch (e: Exception) {
            searchState.value = SearchUiState(query = query, error = e.message ?: "network_error")
        }
    }

    fun clearSearch() { searchState.value = null }

    /**
     * Without a token or on failure the current interval stays as it was, including null when
     * never loaded.
     */
    suspend fun loadTranscriptionInterval(context: Context) {
        val token = TokenStore.token(context) ?: return
        try {
            transcriptionIntervalState.value = withContext(Dispatchers.IO) {
                loadTranscriptionIntervalMinutes(context, token)
            }
        } catch (e: Exception) { /* 失败时保持原值 */ }
    }

    suspend fun saveTranscriptionInterval(context: Context, minutes: Int): Boolean {
        val token = TokenStore.token(context) ?: return false
        return try {
            // The state takes the value returned by the server call rather than the requested
            // minutes.
            transcriptionIntervalState.value = withContext(Dispatchers.IO) {
                saveTranscriptionIntervalOnServer(context, token, minutes)
            }
            true
        } catch (e: Exception) { false }
    }

    /** 立即触发转写；返回服务端结果，未配对或失败返回 false。 */
    suspend fun runTranscriptionNow(context: Context): Boolean {
        // The Boolean comes straight from the server call; exceptions become false.
        val token = TokenStore.token(context) ?: return false
        return try {
            withContext(Dispatchers.IO) {
                runTranscriptionNowOnServer(context, token)
            }
        } catch (e: Exception) { false }
    }

    // ----- 声纹库 -----

    data class SpeakersUiState(
        val loading: Boolean = false,
        val error: String? = null,
        val profiles: List<SpeakerProfileDto> = emptyList(),
    )

    val speakersState: MutableState<SpeakersUiState?> = mutableStateOf(null)

    suspend fun refreshSpeakers(context: Context) {
        val token = TokenStore.token(context) ?: run {
            speakersState.value = SpeakersUiState(error = "not_paired"); return
        }
        /**
         * Existing profiles stay visible while loading; only the loading flag and error change.
         */
        speakersState.value = (speakersState.value ?: SpeakersUiState()).copy(loading = true, error = null)
        try {
            val profiles = withContext(Dispatchers.IO) {
                loadSpeakerProfiles(context, token)
            }
            speakersState.value = SpeakersUiState(profiles = profiles)
        } catch (e: Exception) {
            // speakersState.value here is the loading copy written above, so the profiles it holds
            // are the ones from before this refresh.
            speakersState.value = SpeakersUiState(error = e.message ?: "network_error",
                profiles = speakersState.value?.profiles ?: emptyList())
        }
    }

    suspend fun renameSpeaker(context: Context, profileId: String, displayName: String): Boolean {
        val token = TokenStore.token(context) ?: return false
        return try {
            withContext(Dispatchers.IO) {
                renameSpeakerProfile(context, token, profileId, displayName)
            }
            // refreshSpeakers catches its own errors, so true is returned once the rename call
            // succeeded even if the reload then fails.
            refreshSpeakers(context)
            true
        } catch (e: Exception) { false }
    }

    /**
     * The ids are passed through as given; an empty or single-id list is not checked here.
     */
    suspend fun mergeSpeakers(context: Context, profileIds: List<String>): Boolean {
        val token = TokenStore.token(context) ?: return false
        return try {
            withContext(Dispatchers.IO) {
                mergeSpeakersOnServer(context, token, profileIds)
            }
            refreshSpeakers(context)
            true
        } catch (e: Exception) { false }
    }

    suspend fun lockSpeaker(context: Context, profileId: String, locked: Boolean): Boolean {
        val token = TokenStore.token(context) ?: return false
        return try {
            withContext(Dispatchers.IO) {
                lockSpeakerOnServer(context, token, profileId, locked)
            }
            refreshSpeakers(context)
            true
        } catch (e: Exception) { false }
    }

    // ----- 命名建议 -----

    data class SuggestionsUiState(
        val loading: Boolean = false,
        val error: String? = null,
        val suggestions: List<SpeakerSuggestionDto> = emptyList(),
    )

    val suggestionsState: MutableState<SuggestionsUiState?> = mutableStateOf(null)

    suspend fun refreshSuggestions(context: Context) {
        /**
         * Unlike refreshSpeakers, no loading state or "not_paired" error is set; a missing token
         * leaves suggestions unchanged.
         */
        val token = TokenStore.token(context) ?: return
        try {
            val list = withContext(Dispatchers.IO) {
                loadSpeakerSuggestions(context, token)
            }
            suggestionsState.value = SuggestionsUiState(suggestions = list)
        } catch (e: Exception) {
            suggestionsState.value = SuggestionsUiState(error = e.message ?: "network_error",
                suggestions = suggestionsState.value?.suggestions ?: emptyList())
        }
    }

    /** 应用一条建议；成功后刷新声纹库与建议。 */
    suspend fun applySuggestion(context: Context, suggestionId: String): Boolean {
        val token = TokenStore.token(context) ?: return false
        return try {
            val ok = withContext(Dispatchers.IO) {
                applySuggestionOk(context, token, suggestionId)
            }
            // Both reloads run only when the server reports success, speakers first and then
            // suggestions, one after the other.
            if (ok) {
                refreshSpeakers(context)
                refreshSuggestions(context)
            }
            ok
        } catch (e: Exception) { false }
    }

    /** 应用全部建议，返回应用条数；有应用时刷新声纹库与建议。 */
    suspend fun applyAllSuggestions(context: Context): Int {
        val token = TokenStore.token(context) ?: return 0
        return try {
            val applied = withContext(Dispatchers.IO) {
                applyAllSuggestionsApplied(context, token)
            }
            // A count of 0 skips both reloads; any exception also yields 0.
            if (applied > 0) {
                refreshSpeakers(context)
                refreshSuggestions(context)
            }
            applied
        } catch (e: Exception) { 0 }
    }

    // ----- 声纹详情 + 重新认领 -----

    data class ProfileDetailUiState(
        val loading: Boolean = false,
        val error: String? = null,
        val profile: SpeakerProfileDto? = null,
        val utterances: List<ProfileUtteranceDto> = emptyList(),
    )

    val profileDetailState: MutableState<ProfileDetailUiState?> = mutableStateOf(null)

    suspend fun openProfileDetail(context: Context, profileId: String) {
        val token = TokenStore.token(context) ?: run {
            profileDetailState.value = ProfileDetailUiState(error = "not_paired"); return
        }
        /**
         * The loading state drops any previously opened profile, so another profile's data is not
         * shown while this one loads.
         */
        profileDetailState.value = ProfileDetailUiState(loading = true)
        try {
            val dto = withContext(Dispatchers.IO) {
                fetchProfileDetail(context, token, profileId)
            }
            profileDetailState.value = ProfileDetailUiState(profile = dto.profile, utterances = dto.utterances)
        } catch (e: Exception) {
            profileDetailState.value = ProfileDetailUiState(error = e.message ?: "network_error")
        }
    }

    fun clearProfileDetail() { profileDetailState.value = null }

    suspend fun assignUtterance(context: Context, utteranceId: String, profileId: String?): Boolean {
        val token = TokenStore.token(context) ?: return false
        return try {
            val ok = withContext(Dispatchers.IO) {
                assignUtteranceOk(context, token, utteranceId, profileId)
            }
            if (ok) {
                // The reload targets whichever session the detail state currently holds, without
                // checking that the utterance belongs to it.
                val cur = detailState.value
                if (cur != null && cur.sessionId.isNotBlank()) {
                    openSession(context, cur.sessionId)
                }
            }
            ok
        } catch (e: Exception) { false }
    }

    /** 失败任务重新入队；成功后刷新会话列表。 */
    suspend fun requeueFailed(context: Context, taskId: String): Boolean {
        val token = TokenStore.token(context) ?: return false
        val ok = withContext(Dispatchers.IO) {
            requeueTask(context, token, taskId)
        }
        // The list is refreshed only when requeueTask returns true.
        if (ok) refreshSessions(context)
        return ok
    }

    // ----- AI 整理内容 + 手动整理 + 反馈 + 日记 -----

    data class AiContentsUiState(
        val loading: Boolean = false,
        val error: String? = null,
        val items: List<ContentItemDto> = emptyList(),
        val sessionId: String? = null,
    )

    val aiContentsState: MutableState<AiContentsUiState?> = mutableStateOf(null)

    suspend fun loadAiContents(context: Context, sessionId: String) {
        val token = TokenStore.token(context) ?: return
        // SWR：有缓存就保留旧内容后台静默刷新（不闪圈）；无缓存才整块转圈。
        // Contents count as cache only if they belong to the same session.
        val old = aiContentsState.value?.takeIf { it.sessionId == sessionId }
        /**
         * Example: returning to the same session with 4 items keeps them visible; a different
         * session or no items shows the spinner with an empty list.
         */
        aiContentsState.value = if (old != null && old.items.isNotEmpty()) old.copy(loading = false, error = null)
            else (old ?: AiContentsUiState(sessionId = sessionId)).copy(loading = true, error = null)
        try {
            val dto = withContext(Dispatchers.IO) {
                loadAiContentsDto(context, token, sessionId)
            }
            // Success replaces items outright, so items removed on the server disappear.
            aiContentsState.value = AiContentsUiState(items = dto.items, sessionId = sessionId)
        } catch (e: Exception) {
            // The error is shown alongside the items this session had before the request.
            aiContentsState.value = AiContentsUiState(error = e.message ?: "network_error",
                items = old?.items ?: emptyList(), sessionId = sessionId)
        }
    }

    /** 全部 AI 整理内容列表的状态。 */
    data class AllAiContentsUiState(
        val loading: Boolean = false,
        val error: String? = null,
        val items: List<ContentItemDto> = emptyList(),
    )

    val allAiContentsState: MutableState<AllAiContentsUiState?> = mutableStateOf(null)

    suspend fun loadAllAiContents(context: Context) {
        val token = TokenStore.token(context) ?: return
        // SWR：有缓存就在原地后台刷新（不闪圈）；只有从没拉过（无缓存）才整块转圈。
        val old = allAiContentsState.value
        /**
         * Same rule as loadAiContents but without a session key: any non-empty earlier list counts
         * as cache.
         */
        allAiContentsState.value = if (old != null && old.items.isNotEmpty())
            old.copy(loading = false, error = null)
        else (old ?: AllAiContentsUiState()).copy(loading = true, error = null)
        try {
            val dto = withContext(Dispatchers.IO) {
                loadAllAiContentsDto(context, token)
            }
            allAiContentsState.value = AllAiContentsUiState(items = dto.items)
        } catch (e: Exception) {
            // 静默刷新失败保留旧列表，不打断已展示内容。
            allAiContentsState.value = AllAiContentsUiState(error = e.message ?: "network_error",
                items = old?.items ?: emptyList())
        }
    }

    /**
     * 对选中句子手动整理；成功后重新加载该会话的 AI 内容。
     */
    suspend fun runManualOrganize(context: Context, sessionId: String, utteranceIds: List<String>): Boolean {
        val token = TokenStore.token(context) ?: return false
        return try {
            withContext(Dispatchers.IO) {
                runManualOrganizeOnServer(context, token, sessionId, utteranceIds)
            }
            // loadAiContents catches its own errors, so true means only that the organize call
            // succeeded.
            loadAiContents(context, sessionId)
            true
        } catch (e: Exception) {
            false
        }
    }

    /** 内容反馈；成功返回 true，未配对或失败返回 false。 */
    suspend fun sendContentFeedback(
        context: Context, contentItemId: String, action: String, userRevision: String,
    ): Boolean {
        val token = TokenStore.token(context) ?: return false
        return try {
            withContext(Dispatchers.IO) {
                // No state is updated here; the caller decides what to refresh after feedback.
                sendContentFeedbackRequest(context, token, contentItemId, action, userRevision)
            }
            true
        } catch (e: Exception) { false }
    }

    data class JournalUiState(
        val loading: Boolean = false,
        val error: String? = null,
        val journal: JournalDto? = null,
        /** 日记摘要（按天）为 PRO 功能；没有任何途径置为 true。 */
        val isPro: Boolean = false,
        val today: List<ContentItemDto> = emptyList(),
        val history: List<ContentItemDto> = emptyList(),
    )

    val journalState: MutableState<JournalUiState?> = mutableStateOf(null)

    /** 生成日记；成功后把结果当作当前展示。 */
    suspend fun generateJournal(context: Context, date: String? = null): Boolean {
        val token = TokenStore.token(context) ?: return false
        /**
         * Starting generation replaces any displayed journal with a loading state.
         */
        journalState.value = JournalUiState(loading = true)
        return try {
            val j = withContext(Dispatchers.IO) {
                generateJournalDto(context, token, date)
            }
            journalState.value = JournalUiState(journal = j)
            true
        } catch (e: Exception) {
            journalState.value = JournalUiState(error = e.message ?: "network_error")
            false
        }
    }

    /** 读最近一篇日记。 */
    suspend fun loadJournal(context: Context) {
        val token = TokenStore.token(context) ?: return
        try {
            val src = withContext(Dispatchers.IO) {
                loadJournalDto(context, token)
            }
            // The newest item by createdAt wins; an empty list or an unparseable body leaves
            // journal null.
            val latest = src.items.sortedByDescending { it.createdAt }.firstOrNull()
                ?.toJournalDto()
            journalState.value = JournalUiState(journal = latest)
        } catch (e: Exception) {
            // A failure resets to the default state, dropping any journal previously shown or
            // generated.
            journalState.value = JournalUiState()
        }
    }
}

/**
 * Field-by-field mapping; one positional empty list is passed between audioType and revised.
 */
fun UtteranceCacheEntity.toSentenceDto() = SentenceDto(
    sequenceNo = sequenceNo,
    segmentSequenceNo = segmentSequenceNo,
    utteranceId = utteranceId,
    speakerProfileId = speakerProfileId,
    speakerDisplayName = speakerDisplayName,
    speakerKind = speakerKind,
    startOffsetMs = startOffsetMs,
    endOffsetMs = endOffsetMs,
    text = text,
    displayText = displayText,
    speakerLabel = speakerLabel,
    emotion = emotion,
    audioType = audioType,
    emptyList(),
    revised = revised,
    revisionVersionNo = revisionVersionNo
)

fun ContentItemDto.toJournalDto(): JournalDto? {
    // Returns null when the item has no body or the parser rejects it, so callers must handle a
    // missing journal.
    val bodyJson = body ?: return null
    val parsed = JournalBodyParser.parse(bodyJson) ?: return null
    // A blank parsed journal falls back to the item's own title, and a null aiRunId becomes an empty
    // id.
    return JournalDto(
        runId = aiRunId ?: "",
        journal = parsed.first.ifBlank { title },
        highlights = parsed.second,
        moodSummary = parsed.third,
        item = this
    )
}
