/*
 * Lays segments end to end in sequenceNo order, places each sentence at its segment start plus its
 * own offsets, and maps a play position back onto that sentence list; approximateSegments derives
 * segment durations from sentence end offsets when real ones are absent.
 */
package com.ixrator.card.transcript

/**
 * 句子与段的播放时间轴计算。
 * 顺序按 sequenceNo 升序。
 */
object PlaybackTimeline {

    /** segmentSequenceNo -> 累计起始毫秒 */
    fun segmentStarts(segments: List<SegmentInfo>): Map<Int, Long> {
        val out = LinkedHashMap<Int, Long>()
        var acc = 0L
        // Example: durations 3000, -5, 2000 give starts 0, 3000, 3000, since negative durations
        // add nothing; a duplicate sequenceNo keeps the later start but both durations still
        // accumulate.
        for (seg in segments.sortedBy { it.sequenceNo }) {
            out[seg.sequenceNo] = acc
            acc += seg.durationMs.coerceAtLeast(0L)
        }
        return out
    }

    /** 合并句子为可播放/高亮的顺序时间轴 */
    fun build(
        sentences: List<SentenceDto>,
        segments: List<SegmentInfo>,
    ): List<SentencePlace> {
        val starts = segmentStarts(segments)
        return sentences.sortedBy { it.sequenceNo }.map { s ->
            val segStart = starts[s.segmentSequenceNo] ?: 0L
            SentencePlace(
                sequenceNo = s.sequenceNo,
                segmentSequenceNo = s.segmentSequenceNo,
                startMs = s.startOffsetMs,
                endMs = s.endOffsetMs,
                absoluteStartMs = segStart + s.startOffsetMs,
                absoluteEndMs = segStart + s.endOffsetMs,
            )
        }
    }

    /** 给定播放位置，返回命中的句子下标；未命中返回最近一条已开始的（无则 0） */
    fun findIndexAt(items: List<SentencePlace>, positionMs: Long): Int {
        // An empty list yields -1, while a position before the first start still yields 0.
        if (items.isEmpty()) return -1
        var idx = 0
        for (i in items.indices) {
            val p = items[i]
            // Stopping at the first later start relies on absoluteStartMs rising along the list;
            // for example, starts 0, 3000, 5000 with position 4000 give 1.
            if (positionMs >= p.absoluteStartMs) idx = i else break
        }
        return idx
    }

    /** 序号大于 sequenceNo 的第一段；没有则返回 null */
    fun nextSegment(segments: List<SegmentInfo>, sequenceNo: Int): SegmentInfo? =
        segments.sortedBy { it.sequenceNo }.firstOrNull { it.sequenceNo > sequenceNo }

    /** 按句子的 endOffsetMs 估算各段时长 */
    fun approximateSegments(sentences: List<SentenceDto>): List<SegmentInfo> {
        val bySeg = LinkedHashMap<Int, MutableList<SentenceDto>>()
        for (s in sentences) {
            // A segment's duration becomes its largest sentence endOffsetMs, so trailing silence
            // is not counted.
            bySeg.getOrPut(s.segmentSequenceNo) { mutableListOf() }.add(s)
        }
        return bySeg.map { (seq, items) ->
            SegmentInfo(
                segmentId = "",
                sequenceNo = seq,
                durationMs = items.maxOfOrNull { it.endOffsetMs } ?: 0L,
                hasAudio = true,
            )
        }.sortedBy { it.sequenceNo }
    }
}
