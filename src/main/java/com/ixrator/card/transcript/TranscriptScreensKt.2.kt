package com.ixrator.card.transcript

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrator.card.db.UtteranceCacheEntity
import com.ixrator.card.upload.TokenStore
import com.ixrator.card.upload.UploadConfig

// Sentence list: filters the sentences by the local query, builds the gap-aware rows
// and keeps the list scrolled to the current or focused sentence.
@Composable
internal fun TranscriptSentenceList(
    sessionId: String,
    sentences: List<UtteranceCacheEntity>,
    segments: List<SegmentInfo>,
    focusSequenceNo: Int?,
    localQuery: String,
    showDiff: Boolean,
    onEdit: (Int) -> Unit,
    onAssignSpeaker: (UtteranceCacheEntity) -> Unit
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val listState = rememberLazyListState()
    val player = remember { TranscriptPlayerController.state }
    val baseUrl = UploadConfig.baseUrl(context)
    val token = TokenStore.token(context).orEmpty()
    // Playback gets every sentence, not just the ones matching the query.
    val sentenceDtos = remember(sentences) { sentences.map { it.toSentenceDto() } }

    val filtered = remember(sentences, localQuery) {
        if (localQuery.isBlank()) sentences
        else sentences.filter {
            it.displayText.contains(localQuery, ignoreCase = true)
                || it.text.contains(localQuery, ignoreCase = true)
        }
    }

    // Build rows with synthetic Gap markers between sentences; a gap is placed
    // before the first sentence that starts at or after the gap's start.
    val rows = remember(filtered) {
        val gaps = TranscriptFormat.findGaps(filtered.map { it.toSentenceDto() })
        val items = mutableListOf<TranscriptRowItem>()
        var gapIdx = 0
        for (s in filtered) {
            // Each gap goes before the first sentence starting at or after the gap's start, so a
            // gap at 12000 ms lands just before a sentence starting at 12000 ms. Gaps are found
            // from the filtered sentences, not the full list.
            while (gapIdx < gaps.size && gaps[gapIdx].startMs <= s.startOffsetMs) {
                items += TranscriptRowItem.Gap(gaps[gapIdx]); gapIdx++
            }
            items += TranscriptRowItem.Sentence(s)
        }
        // Gaps starting after the last sentence are appended at the end.
        while (gapIdx < gaps.size) {
            items += TranscriptRowItem.Gap(gaps[gapIdx]); gapIdx++
        }
        items
    }

    // Maps sequenceNo to row index, which counts the gap rows too.
    val rowIndexOfSentence: Map<Int, Int> = remember(rows) {
        buildMap {
            rows.forEachIndexed { i, r -> if (r is TranscriptRowItem.Sentence) put(r.entity.sequenceNo, i) }
        }
    }

    LaunchedEffect(player.value.sessionId, player.value.currentSentenceIndex, focusSequenceNo) {
        val playerSeq = player.value.currentSentenceIndex
        // The player's sentence wins only when the player is on this session and has a current
        // sentence (index 0 or more). Otherwise the focused sentence is used.
        val targetSeq = if (player.value.sessionId == sessionId && playerSeq >= 0) playerSeq
            else focusSequenceNo
        // No scroll when there is no target or its sentence is filtered out.
        val rowIdx = targetSeq?.let { rowIndexOfSentence[it] } ?: return@LaunchedEffect
        listState.animateScrollToItem(rowIdx)
    }

    LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
        items(
            count = rows.size,
            key = { i ->
                when (val r = rows[i]) {
                    is TranscriptRowItem.Sentence -> "s${r.entity.sequenceNo}"
                    is TranscriptRowItem.Gap -> "g${r.gap.startMs}"
                }
            }
        ) { i ->
            when (val row = rows[i]) {
                is TranscriptRowItem.Gap -> {
                    Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                        Text(TranscriptFormat.gapText(row.gap), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                is TranscriptRowItem.Sentence -> {
            val s = row.entity
            val isThisSession = player.value.sessionId == sessionId
            val isCurrent = isThisSession && player.value.currentSentenceIndex == s.sequenceNo
            val matchesFocus = focusSequenceNo == s.sequenceNo
            SentenceRow(
                entity = s,
                highlighted = isCurrent,
                focus = matchesFocus,
                showDiff = showDiff,
                query = localQuery,
                // Playback positions count sentences of the whole session, not the filtered rows.
                onClick = {
                    TranscriptPlayerController.playFrom(
                        context, sessionId, sentences.indexOf(s), sentenceDtos, segments, baseUrl, token,
                    )
                },
                onLongClick = { clipboard.setText(AnnotatedString(s.displayText)) },
                onEdit = { onEdit(s.sequenceNo) },
                onAssignSpeaker = { onAssignSpeaker(s) }
            )
                }
            }
        }
    }
}
