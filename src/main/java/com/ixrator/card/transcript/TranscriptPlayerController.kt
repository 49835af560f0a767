/*
 * Plays a recorded session's audio one segment at a time through a single MediaPlayer and keeps a
 * Compose-observable state in step with the sentence being heard. playFrom stores the session's
 * sentences, segments and credentials, builds a sentence timeline and calls startSegment, which
 * takes a local file recorded in the database or falls back to a server URL, then prepares
 * asynchronously. Once prepared, a 250 ms ticker turns the player's position within the segment
 * into a session-wide position and sentence index. When a segment completes, playback chains to
 * the next one or stops.
 */
package com.ixrator.card.transcript

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.ixrator.card.LocalRecordingStore
import com.ixrator.card.PlaybackPrefs
import com.ixrator.card.db.IxraTorDatabase
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * 全局持有的单例播放控制器：在播放过程中可独立于页面存在。
 *
 * 音频来源：优先使用本地录音文件，否则从服务器地址流式获取。
 */
object TranscriptPlayerController {
    /**
     * Only one player exists at a time, and startSegment releases the old one before creating
     * another. prepared stays false until the prepared callback fires, and togglePause and seekBy
     * do nothing before then.
     */
    private var player: MediaPlayer? = null
    private var prepared = false

    data class PlayerUiState(
        val sessionId: String? = null,
        val playing: Boolean = false,
        val paused: Boolean = false,
        val speed: Float = 1.0f,
        val currentSentenceIndex: Int = -1,
        val positionMs: Long = 0L,
        val totalMs: Long = 0L,
        val notice: String? = null
    )

    /**
     * Every change replaces the whole value through copy, so Compose observers see each update.
     */
    val state: MutableState<PlayerUiState> = mutableStateOf(PlayerUiState())

    /**
     * Main dispatcher, so the ticker reads the player and writes state on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private var ticker: Job? = null

    private var sessionId: String? = null
    private var baseUrl: String = ""
    private var token: String = ""

    // 从页面注入的会话数据
    private var playerSentences: List<SentenceDto> = emptyList()
    private var segments: List<SegmentInfo> = emptyList()

    // 各句在音频段中的位置
    internal var timeline: List<SentencePlace> = emptyList()

    // 播放状态
    private var currentSegmentIndex = 0
    /**
     * Added to the player's local position to give a session-wide position: with a start of 60000
     * and a local position of 5000, the reported position is 65000.
     */
    private var segmentStartMs = 0L // 当前段的起始偏移（相对整会话）

    // 准备完成后是否停在暂停状态
    private var pauseAfterLoad = false

    fun playFrom(
        context: Context,
        targetSessionId: String,
        sentenceIndex: Int,
        sentences: List<SentenceDto>,
        segmentList: List<SegmentInfo>,
        serverBaseUrl: String,
        authToken: String
    ) {
        // An out-of-range index returns before stop, so current playback carries on untouched.
        if (sentenceIndex !in sentences.indices) return
        // stop clears the timeline and the session lists, so it has to run before they are rebuilt
        // below.
        stop()

        // 准备计算数据
        timeline = PlaybackTimeline.build(sentences, segmentList)

        // 保存上下文
        playerSentences = sentences
        segments = segmentList
        sessionId = targetSessionId
        baseUrl = serverBaseUrl
        token = authToken

        val place = timeline[sentenceIndex]
        currentSegmentIndex = place.segmentSequenceNo

        val speed = PlaybackPrefs.defaultSpeed(context)
        // Negative durations count as zero in the total.
        val total = segments.sumOf { it.durationMs.coerceAtLeast(0L) }

        // playing stays false until the prepared callback sets it, and the speed is reset to the
        // stored default.
        state.value = PlayerUiState(
            sessionId = targetSessionId,
            playing = false,
            paused = false,
            speed = speed,
            currentSentenceIndex = sentenceIndex,
            positionMs = 0L,
            totalMs = total
        )

        startSegment(context, place.segmentSequenceNo, place.startMs)
    }

    /**
     * Has three cases: playing and not paused pauses; playing and paused resumes; not yet playing
     * starts. The last two restart the ticker.
     */
    fun togglePause(context: Context) {
        val p = player ?: return
        if (!prepared) return
        if (state.value.playing && !state.value.paused) {
            p.pause()
            state.value = state.value.copy(playing = true, paused = true)
            // The ticker is cancelled so the shown position stays frozen while paused.
            ticker?.cancel()
        } else if (state.value.playing && state.value.paused) {
            p.start()
            state.value = state.value.copy(paused = false)
            startTicker()
        } else {
            p.start()
            state.value = state.value.copy(playing = true, paused = false)
            startTicker()
        }
    }

    /**
     * All session data is wiped, so prevSentence, nextSentence and seekToPosition do nothing after
     * this until playFrom runs again.
     */
    fun stop() {
        ticker?.cancel()
        ticker = null
        runCatching { player?.release() }
        player = null
        prepared = false
        timeline = emptyList()
        playerSentences = emptyList()
        segments = emptyList()
        sessionId = null
        state.value = PlayerUiState()
    }

    /**
     * Changes only the displayed speed; the player keeps its speed until setSpeed is called.
     */
    fun previewSpeed(speed: Float) {
        state.value = state.value.copy(speed = TranscriptFormat.clampSpeed(speed))
    }

    fun setSpeed(speed: Float) {
        val clamped = TranscriptFormat.clampSpeed(speed)
        // Without a player, the state is left unchanged as well, unlike previewSpeed.
        val p = player ?: return
        state.value = state.value.copy(speed = clamped)
        // A non-zero speed starts the player, so a paused one is paused again.
        runCatching { p.playbackParams = PlaybackParams().setSpeed(clamped); if (state.value.paused) p.pause() }
    }

    /**
     * Seeks only within the current segment. At 3000 ms a delta of -10000 clamps to 0 rather than
     * moving into the previous segment.
     */
    fun seekBy(deltaMs: Long) {
        val p = player ?: return
        if (!prepared) return
        val current = runCatching { p.currentPosition.toLong() }.getOrDefault(0L)
        // If the duration can't be read, the current position becomes the upper bound, so only
        // backward seeks move.
        val duration = runCatching { p.duration.toLong() }.getOrDefault(current)
        val target = (current + deltaMs).coerceIn(0L, duration)
        runCatching { p.seekTo(target.toInt()) }
    }

    /**
     * Maps a session-wide position to a segment and an offset in it. With starts 0, 60000 and
     * 105000, a position of 70000 lands in the second segment at local offset 10000.
     */
    fun seekToPosition(context: Context, positionMs: Long) {
        val s = state.value
        if (s.sessionId == null) return
        if (timeline.isEmpty() || segments.isEmpty()) return
        val total = segments.sumOf { it.durationMs.coerceAtLeast(0L) }
        val clamped = positionMs.coerceIn(0L, total)
        val starts = PlaybackTimeline.segmentStarts(segments)
        // The lowest sequence number is the default target, and an empty list returns.
        val seg = segments.minByOrNull { it.sequenceNo } ?: return
        var targetSeg = seg.sequenceNo
        // Walks segments in sequence order and keeps the last one whose start is not past the
        // position.
        for (segment in segments.sortedBy { it.sequenceNo }) {
            val start = starts[segment.sequenceNo] ?: 0L
            if (clamped < start) break
            targetSeg = segment.sequenceNo
        }
        val localOffset = clamped - (starts[targetSeg] ?: 0L)
        // 暂停中 seek 时，加载完成后保持暂停
        pauseAfterLoad = s.playing && s.paused
        startSegment(context, targetSeg, localOffset.coerceAtLeast(0L))
    }

    fun prevSentence(context: Context) {
        val s = state.value
        val sid = s.sessionId ?: return
        if (timeline.isEmpty() || playerSentences.isEmpty()) return
        // At sentence 0 this replays sentence 0. playFrom rebuilds everything and resets the speed
        // to the stored default.
        val prevIndex = (s.currentSentenceIndex - 1).coerceAtLeast(0)
        playFrom(context, sid, prevIndex, playerSentences, segments, baseUrl, token)
    }

    fun nextSentence(context: Context) {
        val s = state.value
        val sid = s.sessionId ?: return
        if (timeline.isEmpty() || playerSentences.isEmpty()) return
        // At the last sentence this replays it.
        val nextIndex = (s.currentSentenceIndex + 1).coerceAtMost(timeline.lastIndex)
        playFrom(context, sid, nextIndex, playerSentences, segments, baseUrl, token)
    }

    // ===== 私有辅助 =====

    private fun startSegment(context: Context, segmentIndex: Int, startMsInSegment: Long) {
        // segmentIndex is a sequence number, matched against sequenceNo rather than list position.
        val segment = segments.find { it.sequenceNo == segmentIndex } ?: run {
            pauseAfterLoad = false
            finishWithNotice("没有可播放的音频段")
            return
        }
        val starts = PlaybackTimeline.segmentStarts(segments)
        segmentStartMs = starts[segmentIndex] ?: 0L
        currentSegmentIndex = segmentIndex

        val source = resolveSource(context, segmentIndex)
        if (source == null) {
            // hasAudio false means the audio was cleared, and it gets its own message.
            if (!segment.hasAudio) finishWithNotice("音频已清理，无法播放")
            else finishWithNotice("找不到本地音频，且服务器没有可用的音频")
            return
        }

        // 切换段前释放上一个播放器，避免同时播放
        runCatching { player?.release() }
        val mp = MediaPlayer()
        player = mp
        prepared = false
        mp.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )
        // Seeks, sets the speed, then either pauses or starts. Exceptions in this block are
        // swallowed, and the ticker starts anyway.
        mp.setOnPreparedListener {
            prepared = true
            try {
                // An offset of 0 skips the seek.
                if (startMsInSegment > 0) mp.seekTo(startMsInSegment.toInt())
                mp.playbackParams = PlaybackParams().setSpeed(state.value.speed)
                if (pauseAfterLoad) {
                    pauseAfterLoad = false
                    // Setting a non-zero speed started the player; it stays paused.
                    mp.pause()
                    state.value = state.value.copy(
                        playing = true,
                        paused = true,
                        positionMs = segmentStartMs + startMsInSegment,
                        notice = null
                    )
                } else {
                    mp.start()
                    state.value = state.value.copy(
                        playing = true,
                        paused = false,
                        positionMs = segmentStartMs + startMsInSegment,
                        notice = null
                    )
                }
            } catch (t: Throwable) {
            }
            startTicker()
        }
        // The last segment's completion calls stop, which clears all session state.
        mp.setOnCompletionListener {
            val next = PlaybackTimeline.nextSegment(segments, segmentIndex)
            if (next == null) {
                stop()
            } else {
                startSegment(context, next.sequenceNo, 0L)
            }
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        mp.setOnErrorListener { _, _, _ ->
            finishWithNotice("播放失败（网络或文件问题）")
            true
        }
        try {
            if (source.localPath != null) {
                mp.setDataSource(source.localPath)
            } else {
                // The bearer token is sent only for remote URLs.
                val headers = mapOf("Authorization" to "Bearer $token")
                mp.setDataSource(context, Uri.parse(source.url), headers)
            }
            // The result arrives through the prepared or error listener.
            mp.prepareAsync()
        } catch (t: Exception) {
            // Catches failures thrown synchronously by setDataSource or prepareAsync.
            finishWithNotice("播放失败：${t.message ?: "未知错误"}")
        }
    }

    /**
     * 解析指定段的播放源：
     * - 先查 Room：该段已有本地文件 -> 返回本地路径
     * - 否则若配置了服务器地址，则返回 url（由 MediaPlayer 从 API 流式获取）
     */
    private fun resolveSource(context: Context, segmentIndex: Int): Source? {
        val db = IxraTorDatabase.get(context)
        val sid = sessionId ?: return null
        // runBlocking holds the calling thread until the query returns, and any failure yields an
        // empty list, which leads to the remote fallback.
        val localSegments = runCatching {
            runBlocking {
                db.audioSegmentDao().forSession(sid)
            }
        }.getOrDefault(emptyList())
        val localSeg = localSegments.find { it.segmentIndex == segmentIndex }
        // A blank path or a missing file falls through to the server URL.
        if (localSeg != null && localSeg.relativePath.isNotBlank()) {
            val file = File(
                LocalRecordingStore.recordingsDirectory(context),
                localSeg.relativePath
            )
            if (file.isFile) {
                return Source(localPath = file.absolutePath)
            }
        }
        // 远端回退
        if (baseUrl.isNotBlank()) {
            // Trailing slashes are trimmed, so a base ending in '/' does not produce a double
            // slash.
            val url = "${baseUrl.trimEnd('/')}/recording-sessions/$sid/segments/$segmentIndex/audio"
            return Source(url = url)
        }
        // Returns null when there is no local file and no base URL, and startSegment chooses the
        // message.
        return null
    }

    private data class Source(
        val localPath: String? = null,
        val url: String? = null
    )

    /**
     * Cancels any earlier loop so only one ticker runs.
     */
    private fun startTicker() {
        ticker?.cancel()
        ticker = scope.launch {
            while (isActive) {
                delay(250)
                val pos = currentPositionMs()
                val idx = PlaybackTimeline.findIndexAt(timeline, pos)
                val s = state.value
                // State is written only on change to avoid needless recomposition.
                if (idx != s.currentSentenceIndex || pos != s.positionMs) {
                    state.value = s.copy(
                        currentSentenceIndex = idx,
                        positionMs = pos
                    )
                }
            }
        }
    }

    /**
     * Returns 0 without a player, and otherwise a session-wide position.
     */
    private fun currentPositionMs(): Long {
        val p = player ?: return 0L
        val local = runCatching { p.currentPosition.toLong() }.getOrDefault(0L)
        return segmentStartMs + local
    }

    /**
     * Unlike stop, this keeps the sessionId, timeline and sentences, so the notice can be shown
     * and prev, next and seek still work.
     */
    private fun finishWithNotice(notice: String) {
        ticker?.cancel()
        ticker = null
        runCatching { player?.release() }
        player = null
        prepared = false
        pauseAfterLoad = false
        state.value = state.value.copy(
            playing = false,
            paused = false,
            notice = notice
        )
    }
}
