/*
 * Stateless helpers that turn transcript data into display text and check user input: millisecond
 * offsets become clock strings, states, speakers and emotions become Chinese labels, silences
 * between sentences become gap markers, and playback speeds are clamped before printing. findGaps
 * produces the Gap values that gapText renders, and buildExportText reuses formatTimeMs and
 * speakerDisplay on every sentence, so changing those also changes exported text. The only outside
 * state read is the system clock and default time zone.
 */
package com.ixrator.card.transcript

import com.ixrator.card.db.UtteranceCacheEntity

/**
 * 无 Android 依赖的格式化工具 —— 毫秒时间格式化、情绪/说话人中文化、时长 gap 标记、
 * 音频倍速换算与夹取、关键词匹配计算、日期校验、复制/导出文本拼装。
 * 时间展示统一用 mm:ss（≥1h 时带 h）。
 */
object TranscriptFormat {

    /** 毫秒 → mm:ss；满一小时时为 h:mm:ss。负数按 0 处理（防御性兜底）。 */
    fun formatTimeMs(ms: Long): String {
        // Integer division drops the sub-second remainder: 3,725,999 ms gives 3725 s, so h=1, m=2,
        // s=5 and "1:02:05", while 65,000 ms gives "01:05".
        val totalSec = (ms.coerceAtLeast(0L)) / 1000
        val h = totalSec / 3600
        val m = (totalSec % 3600) / 60
        val s = totalSec % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
    }

    /**
     * 转写会话状态 → 中文标签：PROCESSING/COMPLETED/FAILED 各有对应文本；
     * 其余状态（含 NO_TRANSCRIPT 与未知态）→ "暂无转写"，不抛异常。
     */
    fun statusLabel(state: String): String = when (state) {
        "PROCESSING" -> "转写中"
        "COMPLETED" -> "已完成"
        "FAILED" -> "失败"
        else -> "暂无转写"
    }

    /** speakerLabel → "说话人 N" / "未知"。 */
    fun speakerDisplay(label: String?): String {
        if (label.isNullOrBlank() || label == "UNKNOWN") return "未知"
        // All digits anywhere in the label are joined, so "S03" shows as "说话人 3" and "a1b2" as
        // "说话人 12"; a digit run too long for Int leaves the number empty, and a label with no
        // digits is returned unchanged.
        val digits = label.filter { it.isDigit() }
        return if (digits.isNotEmpty()) "说话人 ${digits.toIntOrNull() ?: ""}" else label
    }

    /** 情绪事件枚举 → 友好中文。 */
    fun emotionDisplay(emotion: String?): String = when (emotion) {
        "happy" -> "开心"
        "angry" -> "生气"
        "sad" -> "难过"
        "fearful" -> "害怕"
        "disgusted" -> "厌恶"
        "surprised" -> "惊讶"
        "neutral" -> "平静"
        else -> ""
    }

    /** epoch 毫秒 → 用于列表的会话时间文本（MM-dd HH:mm）。 */
    fun formatSessionTime(epochMs: Long): String {
        // Zero or negative is treated as unset and gives an empty string; the result uses the
        // device's default zone.
        if (epochMs <= 0L) return ""
        return try {
            java.time.Instant.ofEpochMilli(epochMs)
                .atZone(java.time.ZoneId.systemDefault())
                .format(java.time.format.DateTimeFormatter.ofPattern("MM-dd HH:mm"))
        } catch (e: Exception) {
            ""
        }
    }

    /** 解析服务端 ISO-8601 时间（可能带或不带 offset）→ epoch 毫秒；失败返回 0。 */
    fun parseServerTimeMs(iso: String): Long {
        if (iso.isBlank()) return 0L
        return try {
            java.time.OffsetDateTime.parse(iso).toInstant().toEpochMilli()
        } catch (e: Exception) {
            // Fallback for strings the offset parser rejects; if both parsers throw, 0 signals
            // failure, which formatSessionTime then renders as empty.
            try {
                java.time.Instant.parse(iso).toEpochMilli()
            } catch (e2: Exception) {
                0L
            }
        }
    }

    data class Gap(val startMs: Long, val endMs: Long) {
        /**
         * Truncates to whole seconds, so a 7,800 ms gap reports 7.
         */
        val seconds: Long get() = (endMs - startMs) / 1000
    }

    /**
     * 相邻 sentence 时间空洞检测：返回 gap ≥ 阈值的空洞列表（阈值默认 5s）。
     * 按 sequenceNo 排序后比较相邻 endOffsetMs/startOffsetMs。
     */
    fun findGaps(sentences: List<SentenceDto>, minGapMs: Long = 5_000): List<Gap> {
        // Ordering is by sequenceNo, not by time, so overlapping neighbours give a negative
        // difference and no gap; with fewer than two sentences the loop does not run. Example: end
        // 10,000 and next start 15,000 give 5,000 ≥ 5,000, so Gap(10000, 15000) is added.
        val sorted = sentences.sortedBy { it.sequenceNo }
        val gaps = mutableListOf<Gap>()
        for (i in 0 until sorted.size - 1) {
            val curEnd = sorted[i].endOffsetMs
            val nextStart = sorted[i + 1].startOffsetMs
            if (nextStart - curEnd >= minGapMs) gaps.add(Gap(curEnd, nextStart))
        }
        return gaps
    }

    /** 夹取到合法倍速范围 [0.5, 3.0]。 */
    fun clampSpeed(speed: Float): Float = speed.coerceIn(0.5f, 3.0f)

    /** 0.5~3 倍文本：整数去小数点（"1x"/"2x"），非整数保留（"1.5x"）。 */
    fun speedText(speed: Float): String {
        val s = clampSpeed(speed)
        // Whole values drop the decimal (2.0 → "2x"), others keep it (1.5 → "1.5x"); out-of-range
        // input shows the clamped value, so 5.0 prints "3x".
        val text = if (s % 1f == 0f) s.toInt().toString() else s.toString().trimEnd('0').trimEnd('.')
        return "${text}x"
    }

    /**
     * 定时上传间隔（分钟）合法性校验：trim 后须为 1..1440 的整数。非法（负数/小数/文字）返回 null。
     */
    fun validateIntervalMinutes(input: String): Int? {
        // "  30 " is accepted as 30; "0", "1441" and "1.5" all return null.
        val v = input.trim().toIntOrNull() ?: return null
        return if (v in 1..1440) v else null
    }

    /**
     * 单条 sentence 内的关键词命中区间（不区分大小写）：返回 [start, endExclusive)，用于高亮；
     * 无命中 → null。query 空视为无命中。
     */
    fun matchRange(text: String, query: String): IntRange? {
        if (query.isBlank()) return null
        // The range is built with until, so its last index is inclusive: "Hello" with query "LL"
        // gives 2..3.
        val idx = text.indexOf(query, ignoreCase = true)
        return if (idx >= 0) idx until (idx + query.length) else null
    }

    /** 日期输入校验（yyyy-MM-dd 可解析）。 */
    fun validateDate(value: String): Boolean {
        // The length check rejects forms with single-digit month or day before LocalDate.parse
        // applies its ISO yyyy-MM-dd rules.
        if (value.length != 10) return false
        return try {
            java.time.LocalDate.parse(value)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 拼装复制/导出文本：标题 + 导出时间 + 按序 sentence（带说话人与时间段前缀）。
     */
    fun buildExportText(title: String, sentences: List<UtteranceCacheEntity>): String {
        val sb = StringBuilder()
        sb.append(title).append("\n")
        // Stamped from the device clock and default zone at call time, so two exports of the same
        // data can differ.
        sb.append("导出于 ").append(java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))).append("\n")
        sb.append("=".repeat(30)).append("\n")
        // Sentences are written in the order given; this method does not sort them.
        for (s in sentences) {
            sb.append("[").append(formatTimeMs(s.startOffsetMs)).append(" ~ ").append(formatTimeMs(s.endOffsetMs)).append("]")
            val sp = speakerDisplay(s.speakerLabel)
            if (sp.isNotEmpty()) sb.append(" ").append(sp)
            sb.append("\n").append(s.displayText).append("\n\n")
        }
        // Removes the blank line left after the last sentence; with no sentences the text ends at
        // the separator line.
        return sb.toString().trimEnd()
    }

    /** 空洞标记文本：「（静音 3 秒，未识别到语音）」。 */
    fun gapText(gap: Gap): String = "（静音 ${gap.seconds} 秒，未识别到语音）"
}
