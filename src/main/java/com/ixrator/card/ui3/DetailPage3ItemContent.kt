/*
 * Builds the top of a session detail list: a status line with a search field, then a column of AI,
 * speaker, highlight and history cards. These composables read and write `MutableState` holders
 * owned by the caller, namely the query text, the AI state, the busy flag, the edit text and item,
 * and the history flag, so changes show up on the next recomposition. Actions that reach
 * `TranscriptController` are launched as coroutines in the caller's scope through
 * `runManualOrganize` and `sendContentAction`.
 */
package com.ixrator.card.ui3

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrator.card.db.UtteranceCacheEntity
import com.ixrator.card.transcript.ContentItemDto
import com.ixrator.card.transcript.RevisionHistoryDto
import com.ixrator.card.transcript.TranscriptController
import com.ixrator.card.transcript.TranscriptFormat
import com.ixrator.card.ui2.AiOrganizeCardV2
import com.ixrator.card.ui2.AiSummaryCard
import com.ixrator.card.ui2.HighlightsCard
import com.ixrator.card.ui2.SpeakersInSessionCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LazyItemScope.DetailPage3SearchItem(
    state: MutableState<TranscriptController.DetailUiState?>,
    localQuery: MutableState<String>
) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // When no detail state has loaded yet, the status label is computed for "NO_TRANSCRIPT"
        // instead of being left blank.
        val transcriptState = state.value?.transcriptState ?: "NO_TRANSCRIPT"
        // The model name is added after a " · " separator only when present, so a `modelName` of
        // "m1" gives the label followed by " · m1", and null gives the label alone.
        val statusLine = TranscriptFormat.statusLabel(transcriptState) +
            (state.value?.modelName?.let { " · $it" } ?: "")
        Text(statusLine, color = Ui3.muted, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        // The field reads and writes `localQuery` directly, so each keystroke updates the caller's
        // query state, and the field stays on one line.
        OutlinedTextField(
            value = localQuery.value,
            onValueChange = { localQuery.value = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = { Text("搜索本段内容…", color = Ui3.muted, fontSize = 13.sp) },
            shape = RoundedCornerShape(10.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
                focusedBorderColor = Ui3.accent,
                unfocusedBorderColor = Ui3.border
            )
        )
        Spacer(Modifier.height(10.dp))
    }
}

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
        // The 16dp horizontal padding matches the search item above, so the cards line up with the
        // status line and the field.
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            // A null AI state, for example before anything has loaded, is shown as an empty list.
            // AiOrganizeCardV2 below applies the same fallback.
            AiSummaryCard(
                items = aiStateDelegate.value?.items ?: emptyList(),
            )
            Spacer(Modifier.height(10.dp))

            // Starts AI organizing of the session's sentences; the busy flag is handed to the job.
            val onRunAi: () -> Unit = remember(scope, context, sessionId, sentences) {
                {
                    // Each tap launches a separate job, and `runManualOrganize` sets busy before
                    // its request and clears it afterwards. Busy is read in this composable, so
                    // the organize card picks up both changes on recomposition.
                    scope.launch {
                        runManualOrganize(
                            context = context,
                            sessionId = sessionId,
                            group = sentences,
                            busy = busyDelegate,
                        )
                    }
                }
            }
            // The keys leave out the sentence list because feedback concerns a single content
            // item, not the utterance group.
            val onReviewContent: (ContentItemDto, String, String?) -> Unit =
                remember(scope, context, sessionId) {
                    { item: ContentItemDto, action: String, revision: String? ->
                        scope.launch {
                            sendContentAction(
                                context = context,
                                sessionId = sessionId,
                                item = item,
                                action = action,
                                revision = revision.orEmpty(),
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
            // canOrganize depends only on whether sentences is empty. contents comes separately
            // from the AI state, so the two can disagree.
            AiOrganizeCardV2(
                items = aiStateDelegate.value?.items ?: emptyList(),
                busy = busyDelegate.value,
                canOrganize = sentences.isNotEmpty(),
                onOrganize = onRunAi,
                onFeedback = onReviewContent,
                onEdit = onEditContent,
            )
            Spacer(Modifier.height(10.dp))
            // The speakers card receives the raw sentence list and the caller's `onOpenSpeaker`
            // callback unchanged.
            SpeakersInSessionCard(
                sentences = sentences,
                onOpenSpeaker = onOpenSpeaker,
            )
            Spacer(Modifier.height(10.dp))
            // Highlights are derived from the same sentence list, so they stay in step with the
            // speakers card and the organize button.
            HighlightsCard(sentences = sentences)
            Spacer(Modifier.height(10.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight makes the heading take all the row width that is left over.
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
                // `history` may be null and is passed through as is, so `HistoryCardContent`
                // decides what a missing history looks like.
                HistoryCardContent(history)
            }
            Spacer(Modifier.height(10.dp))
        }
    }
}
