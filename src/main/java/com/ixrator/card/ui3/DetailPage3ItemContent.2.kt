package com.ixrator.card.ui3

import android.content.Context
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

/**
 * Item content of the detail page's LazyColumn: AI summary, AI organize card,
 * speakers, highlights, the transcript header and the card that opens the
 * revision history.
 */
internal class DetailPage3ItemContent(
    private val sentences: List<UtteranceCacheEntity>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val sessionId: String,
    private val onOpenSpeaker: (String) -> Unit,
    private val aiStateDelegate: MutableState<TranscriptController.AiContentsUiState?>,
    private val busyDelegate: MutableState<Boolean>,
    private val aiEditTextDelegate: MutableState<String?>,
    private val aiEditingDelegate: MutableState<ContentItemDto?>,
    private val showHistoryDelegate: MutableState<Boolean>,
    private val history: RevisionHistoryDto?
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            // A null AI state, for example before anything has loaded, is shown as an empty list.
            // AiOrganizeCard3 below applies the same fallback.
            AiSummaryCard3(
                contents = aiStateDelegate.value?.items ?: emptyList(),
            )
            Spacer(Modifier.height(10.dp))

            // Starts AI organizing of the session's sentences; the busy flag is handed to the job.
            val onRunAi: () -> Unit = remember(scope, context, sessionId, sentences) {
                {
                    // The job runs in the supplied scope rather than in an effect tied to this
                    // item. The remember keys include sentences, so a new sentence list rebuilds
                    // this lambda and the job never receives a stale list.
                    scope.launch {
                        TranscriptController.runAiReorganize(
                            context = context,
                            sessionId = sessionId,
                            sentences = sentences,
                            mutableState = busyDelegate,
                        )
                    }
                }
            }
            // The keys leave out sentences because this callback never reads them. A change of
            // scope, context or session rebuilds it.
            val onReviewContent: (ContentItemDto, String, String?) -> Unit =
                remember(scope, context, sessionId) {
                    { item: ContentItemDto, action: String, revision: String? ->
                        scope.launch {
                            TranscriptController.reviewContent(
                                context = context,
                                sessionId = sessionId,
                                contentItem = item,
                                action = action,
                                revision = revision,
                            )
                        }
                    }
                }
            // Opens the editor prefilled with the item's title.
            val onEditContent: (ContentItemDto) -> Unit = remember {
                { item: ContentItemDto ->
                    aiEditTextDelegate.value = item.title
                    aiEditingDelegate.value = item
                }
            }
            // hasContent depends only on whether sentences is empty. contents comes separately
            // from the AI state, so the two can disagree.
            AiOrganizeCard3(
                contents = aiStateDelegate.value?.items ?: emptyList(),
                sentences = sentences,
                running = busyDelegate.value,
                hasContent = sentences.isNotEmpty(),
                onRunAi = onRunAi,
                onReviewContent = onReviewContent,
                onEditContent = onEditContent,
            )
            Spacer(Modifier.height(10.dp))
            SpeakersInSessionCard3(
                sentences = sentences,
                onSpeakerClick = onOpenSpeaker,
            )
            Spacer(Modifier.height(10.dp))
            HighlightsCard3(sentences = sentences)
            Spacer(Modifier.height(10.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) makes the title take the row's remaining width.
                Text(
                    text = "转写全文 · 点击句子试听",
                    modifier = Modifier.weight(1f),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(6.dp))
            // Tapping the card shows the revision history.
            val onTap: () -> Unit = remember {
                { showHistoryDelegate.value = true }
            }
            Ui3Card(
                onTap = onTap,
                margin = 0.dp,
            ) {
                // history may be null and is passed through unchanged.
                DetailPage3ItemContentCard(history)
            }
            Spacer(Modifier.height(10.dp))
        }
    }
}
