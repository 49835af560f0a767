/*
 * Fetches transcript data through TranscriptApi, writes it into Room cache tables, and serves
 * those tables back for offline reads. refreshSessions writes summary rows whose detail columns
 * are null. refreshDetail writes those detail columns and swaps in the session's full sentence
 * set, so the cache reads return whatever the most recent refresh stored. Revision, history and
 * search calls go straight to the API and touch no cache. Only requeue turns a failure into a
 * return value; the other network calls let exceptions reach the caller.
 */
package com.ixrator.card.transcript

import com.ixrator.card.db.TranscriptCacheDao
import com.ixrator.card.db.TranscriptCacheEntity
import com.ixrator.card.db.UtteranceCacheDao
import com.ixrator.card.db.UtteranceCacheEntity
import com.ixrator.card.db.IxraTorDatabase

/**
 * 转写仓库：只做「网络取数 → 落 Room 只读缓存」一层。
 */
class TranscriptRepository(private val db: IxraTorDatabase) {
    private val cacheDao = db.transcriptCacheDao()
    private val utteranceDao = db.utteranceCacheDao()

    /** 刷新会话转写状态摘要（只读）。报错时抛异常，交调用方处理。 */
    suspend fun refreshSessions(baseUrl: String, token: String) {
        // If this call throws, the loop never runs, so the cache keeps its earlier rows.
        val sessions = TranscriptApi.listSessions(baseUrl, token)
        // One timestamp is taken per refresh, so every row written in this pass carries the same
        // fetchedAtUtcMs.
        val now = System.currentTimeMillis()
        // Rows are only written here, never deleted, so a session missing from the server list
        // stays in the cache.
        for (s in sessions) {
            // 列表接口只提供状态摘要；engine/language 等字段保持缺席，待打开详情再刷新补齐。
            cacheDao.upsert(
                TranscriptCacheEntity(
                    sessionId = s.sessionId,
                    rawTranscriptId = null,
                    versionNo = null,
                    modelName = null,
                    pipelineVersion = null,
                    language = null,
                    transcriptState = s.transcriptState,
                    transcriptVersionNo = s.transcriptVersionNo,
                    failedTaskId = s.failedTaskId,
                    sessionStartedAtUtcMs = TranscriptFormat.parseServerTimeMs(s.startedAt),
                    sentenceCount = s.sentenceCount,
                    fetchedAtUtcMs = now
                )
            )
        }
    }

    /** 拉取单会话完整转写，落表并返回。失败时抛异常。 */
    suspend fun refreshDetail(baseUrl: String, token: String, sessionId: String): TranscriptDetailDto? {
        // A null response returns null before any write, leaving the cached summary and sentences
        // untouched.
        val detail = TranscriptApi.getTranscript(baseUrl, token, sessionId) ?: return null
        val now = System.currentTimeMillis()
        // The transcript part may be null, for example when the session has no transcript yet. The
        // detail columns then stay null, sentenceCount becomes 0, and the session's cached
        // sentences are cleared below.
        val tr = detail.transcript
        // State, version and failed-task fields come from the session part, so they are stored
        // even when the transcript part is null.
        cacheDao.upsert(
            TranscriptCacheEntity(
                sessionId = sessionId,
                rawTranscriptId = tr?.rawTranscriptId,
                versionNo = tr?.versionNo,
                modelName = tr?.modelName,
                pipelineVersion = tr?.pipelineVersion,
                language = tr?.language,
                transcriptState = detail.session.transcriptState,
                transcriptVersionNo = detail.session.transcriptVersionNo,
                failedTaskId = detail.session.failedTaskId,
                sessionStartedAtUtcMs = TranscriptFormat.parseServerTimeMs(detail.session.startedAt),
                sentenceCount = tr?.sentenceCount ?: 0,
                fetchedAtUtcMs = now
            )
        )
        // 整批替换该会话的句子缓存。
        utteranceDao.deleteForSession(sessionId)
        // Events are stored as one comma-joined string, so ["laugh","cough"] becomes
        // "laugh,cough". An empty list is stored as null, not as an empty string.
        utteranceDao.upsertAll(
            (tr?.sentences ?: emptyList()).map { s ->
                UtteranceCacheEntity(
                    sessionId = sessionId,
                    sequenceNo = s.sequenceNo,
                    segmentSequenceNo = s.segmentSequenceNo,
                    utteranceId = s.utteranceId,
                    speakerProfileId = s.speakerProfileId,
                    speakerDisplayName = s.speakerDisplayName,
                    speakerKind = s.speakerKind,
                    startOffsetMs = s.startOffsetMs,
                    endOffsetMs = s.endOffsetMs,
                    text = s.text,
                    displayText = s.displayText,
                    speakerLabel = s.speakerLabel,
                    emotion = s.emotion,
                    audioType = s.audioType,
                    eventsJson = if (s.events.isEmpty()) null else s.events.joinToString(","),
                    revised = s.revised,
                    revisionVersionNo = s.revisionVersionNo
                )
            }
        )
        // Returns the response as received, so the caller does not need to read the cache again.
        return detail
    }

    /** 离线回退：直接读本地缓存的会话摘要。 */
    suspend fun sessionsFromCache(): List<TranscriptCacheEntity> = cacheDao.allOnce()

    /** 单会话离线回退：直接读本地缓存的句子。 */
    suspend fun sentencesFromCache(sessionId: String): List<UtteranceCacheEntity> =
        utteranceDao.forSessionOnce(sessionId)

    /**
     * Reads the stored summary for one session without any network call.
     */
    suspend fun cacheSummary(sessionId: String): TranscriptCacheEntity? = cacheDao.get(sessionId)

    /** 重排失败任务；出错时返回 false。 */
    suspend fun requeue(baseUrl: String, token: String, taskId: String): Boolean {
        return try {
            // The call's result is discarded; true means only that no exception was thrown.
            TranscriptApi.requeueTask(baseUrl, token, taskId)
            true
        } catch (e: Exception) {
            false
        }
    }

    /** 保存原文修订。失败时抛异常。 */
    suspend fun saveRevision(
        baseUrl: String, token: String, sessionId: String, sequenceNo: Int, afterText: String
    ): RevisionResponseDto = TranscriptApi.saveRevision(baseUrl, token, sessionId, sequenceNo, afterText)

    /** 拉取会话修订历史。失败时抛异常。 */
    suspend fun getRevisions(
        baseUrl: String, token: String, sessionId: String
    ): RevisionHistoryDto = TranscriptApi.getRevisions(baseUrl, token, sessionId)

    /** 全文搜索转写。失败时抛异常。 */
    suspend fun search(
        baseUrl: String, token: String, query: String,
        sessionId: String?, dateFrom: String?, dateTo: String?
    ): SearchResultsDto = TranscriptApi.search(baseUrl, token, query, sessionId, dateFrom, dateTo)
}
