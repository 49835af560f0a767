/*
 * Lays out the detail page's stack of cards: AI summary, AI organizing with per-item feedback and
 * editing, speakers, highlights, the transcript heading and a revision-history card, separated by
 * fixed spacers. All mutable UI state (AI results, busy flag, edit text, edited item, history
 * visibility) belongs to the caller and comes in as MutableState. Child cards change it only
 * through the callbacks built here. Organizing and feedback run as coroutines in the caller's
 * scope, so they end when that scope is cancelled.
 */
package com.ixrator.card.ui4

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrator.card.db.UtteranceCacheEntity
import com.ixrator.card.transcript.ContentItemDto
import com.ixrator.card.transcript.RevisionHistoryDto
import com.ixrator.card.transcript.TranscriptController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.ixrator.card.ui2.AiOrganizeCardV2
import com.ixrator.card.ui2.AiSummaryCard
import com.ixrator.card.ui2.HighlightsCard
import com.ixrator.card.ui2.SpeakersInSessionCard

/**
 * Meant to be emitted as one item of a lazy list, since it extends LazyItemScope; the column
 * itself has only horizontal padding.
 */
@Composable
fun LazyItemScope.DetailPage4CardsItem(
    sentences: List<UtteranceCacheEntity>,
    scope: CoroutineScope,
    context: Context,
    sessionId: String,
    onOpenSpeaker: (String) -> Unit,
    aiState: MutableState<TranscriptController.AiContentsUiState?>,
    busy: MutableState<Boolean>,
    aiEditText: MutableState<String>,
    aiEditing: MutableState<ContentItemDto?>,
    showHistory: MutableState<Boolean>,
    history: RevisionHistoryDto,
) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ━━━ AI 摘要卡片 ━━━
        val ai = aiState.value
        // A null AI state, meaning no results yet, shows the card with an empty list.
        AiSummaryCard(items = ai?.items ?: emptyList())
        Spacer(Modifier.height(10.dp))
        // ━━━ AI 整理卡片 ━━━
        // 整理全部句子，在协程中执行
        val onOrganize: () -> Unit = remember(scope, context, sessionId, sentences) {
            {
                // Recreated when sentences changes, so each run organizes the list current at
                // click time.
                scope.launch {
                    // Set before the call so the card shows busy for the whole run.
                    busy.value = true
                    try {
                        manualOrganize(context, sessionId, sentences, busy)
                    } finally {
                        // Runs even if manualOrganize throws or the coroutine is cancelled, so
                        // busy never stays stuck on true.
                        busy.value = false
                    }
                }
            }
        }
        // 对单条 AI 内容执行操作（可带修订文本）
        val onAction: (ContentItemDto, String, String?) -> Unit = remember(scope, context, sessionId) {
            { item, action, revision ->
                scope.launch {
                    // A missing revision is sent as an empty string, and each action builds its
                    // own submitter.
                    ContentFeedbackSubmitter(context, item, action, revision.orEmpty(), sessionId).submit()
                }
            }
        }
        // 打开编辑：填入标题并记下正在编辑的条目
        val onEdit: (ContentItemDto) -> Unit = remember {
            { item ->
                aiEditText.value = item.title
                // The edit text is seeded from the item's title first, then the item is recorded
                // as the one being edited.
                aiEditing.value = item
            }
        }
        // canOrganize is false for an empty transcript, e.g. zero sentences.
        AiOrganizeCardV2(
            items = ai?.items ?: emptyList(),
            busy = busy.value,
            canOrganize = sentences.isNotEmpty(),
            onOrganize = onOrganize,
            onFeedback = onAction,
            onEdit = onEdit,
        )
        Spacer(Modifier.height(10.dp))
        // ━━━ 在场角色数卡片 ━━━
        SpeakersInSessionCard(sentences = sentences, onOpenSpeaker = onOpenSpeaker)
        Spacer(Modifier.height(10.dp))
        // ━━━ 高光句子卡片 ━━━
        HighlightsCard(sentences = sentences)
        Spacer(Modifier.height(10.dp))
        // ━━━ 转写全文标题 ━━━
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // Weight 1 lets the title take all remaining row width.
            Text("转写全文 · 点击句子试听", fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(6.dp))
        // 编辑历史卡片，点击后显示历史
        Ui4Card(onClick = remember { { showHistory.value = true } }, contentPadding = 0.dp) { RevisionHistoryContent(history = history) }
        Spacer(Modifier.height(10.dp))
    }
}
