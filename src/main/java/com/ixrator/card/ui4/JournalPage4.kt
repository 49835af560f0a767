/*
 * Shows the journal entries found in TranscriptController's shared AI-contents state, which is
 * reloaded every 30 seconds while this page is composed. JournalPage4 keeps only items of type
 * "JOURNAL", sorts them newest first and draws a header, then either the cards or an empty hint,
 * with a detail modal on top driven by its local `viewing` state. The header opens a seven-day
 * picker and runs generateJournal in the page's coroutine scope. It reports progress through the
 * page-owned `generating` flag, then reloads the list so a new entry can appear. Every date shown
 * passes through formatJournalDate4, which falls back to the raw text when parsing fails.
 */
package com.ixrator.card.ui4

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrator.card.transcript.ContentItemDto
import com.ixrator.card.transcript.TranscriptController
import com.ixrator.card.transcript.toJournalDto
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Screen 4 · 日记子页. Liste les entrées `JOURNAL` triées de la plus récente
 * à la plus ancienne. Au mount déclenche le fetch via `loadAllAiContents`
 * (intervalle 30 s). Un tap sur une carte ouvre la modale détail
 * (`JournalDetailModal4`).
 */
@Composable
fun JournalPage4(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The controller's state object is remembered once and read by delegation, so any value
    // written into it recomposes this page. A null value is shown as an empty list.
    val state by remember { TranscriptController.allAiContentsState }
    // Owned here, not in the header, and passed down with a setter, because the header's coroutine
    // runs in this page's scope. That scope is cancelled when the page leaves composition.
    var generating by remember { mutableStateOf(false) }
    // Holds the tapped item itself rather than its id, so the open modal keeps showing that
    // snapshot even if a reload replaces the list underneath.
    var viewing by remember { mutableStateOf<ContentItemDto?>(null) }

    // Back système : ferme la modale détail quand elle est ouverte.
    BackHandler(enabled = viewing != null, onBack = { viewing = null })

    // Auto-refresh : charge une fois au mount puis toutes les 30 s tant que
    // ce sous-écran reste composé (s'arrête automatiquement au dispose).
    LaunchedEffect(Unit) {
        // The Unit key keeps recompositions from restarting this loop. The 30 s wait only starts
        // after the load call returns, so a slow load pushes the next one back.
        while (true) {
            TranscriptController.loadAllAiContents(context)
            delay(30_000)
        }
    }

    // Recomputed on every recomposition. createdAt is compared as a raw string, so this order
    // matches time only when all entries share the same ISO layout and offset.
    val journals = (state?.items ?: emptyList())
        .filter { it.type == "JOURNAL" }
        .sortedByDescending { it.createdAt }

    // The Box stacks its children in order, so the detail modal and the toast host drawn after the
    // LazyColumn appear above the list.
    Box(modifier = modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 12.dp, top = 42.dp, end = 12.dp, bottom = 40.dp),
        ) {
            item {
                JournalPage4Header(
                    onBack = onBack,
                    scope = scope,
                    context = context,
                    generating = generating,
                    onGeneratingChange = { generating = it },
                )
            }

            // The empty hint appears whenever no JOURNAL item is present, including while the
            // first load has not yet filled the state.
            if (journals.isEmpty()) {
                item { JournalEmptyState() }
            } else {
                // The key is built from the entry id so each card keeps its identity across
                // reloads. Ids must be unique within the list, since LazyColumn rejects duplicate
                // keys.
                items(
                    journals.size,
                    key = { idx -> "j:${journals[idx].id}" },
                ) { idx ->
                    val item = journals[idx]
                    JournalCard4(
                        item = item,
                        onClick = { viewing = item },
                    )
                }
            }
        }

        // Modale détail, rendue en overlay au-dessus de la liste.
        viewing?.let { item ->
            JournalDetailModal4(
                item = item,
                onDismiss = { viewing = null },
            )
        }

        // Toasts hôte, alignés en bas de l'écran.
        Ui4ToastHost(modifier = Modifier.align(Alignment.BottomCenter))
    }
}

/**
 * Carte de la liste (1 = 1 journal) : date, titre (fallback "日记" si vide)
 * et aperçu du texte sur 2 lignes. Click → onClick() (modale détail).
 */
@Composable
internal fun JournalCard4(item: ContentItemDto, onClick: () -> Unit) {
    // The conversion may yield null, as the safe calls below show. The preview then falls back to
    // the entry's raw body, and to an empty string if that is null too.
    val dto = item.toJournalDto()
    Ui4Card(cornerRadius = 0.dp) {
        // clickable is applied before padding, so the whole card, padding included, responds to a
        // tap.
        Column(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(12.dp)) {
            Text(
                text = formatJournalDate4(item.createdAt),
                color = Ui4.muted,
                fontSize = 11.sp,
            )
            Spacer(Modifier.height(3.dp))
            Text(
                text = item.title.takeIf { it.isNotBlank() } ?: "日记",
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(3.dp))
            // Texte du journal, sinon le corps brut de l'entrée.
            Text(
                text = dto?.journal?.takeIf { it.isNotBlank() } ?: item.body.orEmpty(),
                color = Ui4.muted,
                fontSize = 13.sp,
                lineHeight = 19.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Modale détail journal. Contenu : date + `journal` body + humeur +
 * highlights. Bouton principal "关闭".
 */
@Composable
private fun JournalDetailModal4(item: ContentItemDto, onDismiss: () -> Unit) {
    val dto = item.toJournalDto()
    val highlights = dto?.highlights.orEmpty()
    // A blank mood is treated like a missing one, so no mood line is drawn for it.
    val mood = dto?.moodSummary?.takeIf { it.isNotBlank() }
    Ui4Modal(
        onDismiss = onDismiss,
        title = item.title.takeIf { it.isNotBlank() } ?: "日记",
        actions = {
            Ui4ModalButton(label = "关闭", primaryEmphasis = true, onClick = onDismiss)
        },
    ) {
        // The scroll lets a long journal plus its highlights fit inside the modal instead of being
        // clipped.
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            Text(
                text = formatJournalDate4(item.createdAt),
                color = Ui4.muted,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(8.dp))
            // Unlike the card, the modal does not fall back to the raw body. It shows a fixed
            // placeholder when the journal text is missing or blank.
            Text(
                text = dto?.journal?.takeIf { it.isNotBlank() } ?: "（日记内容为空）",
                color = Ui4.text,
                fontSize = 14.sp,
                lineHeight = 22.sp,
            )
            // The spacer sits inside the condition, so no gap is left when there is no mood.
            if (mood != null) {
                Spacer(Modifier.height(10.dp))
                Text(
                    text = "心情：$mood",
                    color = Ui4.accent,
                    fontSize = 13.sp,
                )
            }
            // Each highlight becomes its own bulleted Text line, in list order.
            if (highlights.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(text = "亮点", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                highlights.forEach { h ->
                    Text(
                        text = "· $h",
                        color = Ui4.muted,
                        fontSize = 13.sp,
                        lineHeight = 19.sp,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }
        }
    }
}

/**
 * En-tête : "‹ 返回", bouton "生成日记" (ouvre le choix du jour : aujourd'hui et les six jours
 * précédents), titre et sous-titre. La génération tourne dans [scope] ; la liste est rechargée
 * ensuite et un toast donne le résultat.
 */
@Composable
internal fun JournalPage4Header(
    onBack: () -> Unit,
    scope: CoroutineScope,
    context: Context,
    generating: Boolean,
    onGeneratingChange: (Boolean) -> Unit,
) {
    // Local to the header; while true, the day picker modal below is composed.
    var choosing by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "‹ 返回",
            color = Ui4.accent,
            fontSize = 15.sp,
            modifier = Modifier
                .width(72.dp)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onBack() },
        )
        Spacer(Modifier.weight(1f))
        // Disabled while the page flag is set, so a second generation cannot be started from here
        // until the first one finishes.
        Text(
            if (generating) "生成中…" else "生成日记",
            color = if (generating) Ui4.muted else Ui4.accent,
            fontSize = 13.sp,
            modifier = Modifier.clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = !generating,
            ) { choosing = true },
        )
    }
    Text("日记", fontSize = 22.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
    Text(
        "按天汇总当天的录音与整理结果。点右上角「生成日记」，选一天生成。",
        color = Ui4.muted,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
    Spacer(Modifier.height(10.dp))

    if (choosing) {
        // Read when the picker composes. The range 0..6 yields seven buttons: today, yesterday,
        // then the five earlier days labelled by month and day only.
        val today = LocalDate.now()
        Ui4Modal(
            onDismiss = { choosing = false },
            title = "为哪一天生成日记",
            actions = { Ui4ModalButton(label = "取消", onClick = { choosing = false }) },
        ) {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                (0L..6L).map { today.minusDays(it) }.forEach { day ->
                    val label = when (day) {
                        // LocalDate equality picks the label, so only the first two days get the
                        // relative prefix.
                        today -> "今天（${day.monthValue}月${day.dayOfMonth}日）"
                        today.minusDays(1) -> "昨天（${day.monthValue}月${day.dayOfMonth}日）"
                        else -> "${day.monthValue}月${day.dayOfMonth}日"
                    }
                    // The picker is closed before the coroutine starts, so it is already gone
                    // while generation runs.
                    Ui4ModalButton(label = label, outlined = true, onClick = {
                        choosing = false
                        scope.launch {
                            onGeneratingChange(true)
                            Ui4Toast.show("正在生成日记…")
                            // LocalDate.toString gives the ISO year-month-day form, which is what
                            // is sent as the day.
                            val ok = TranscriptController.generateJournal(context, day.toString())
                            // The flag is cleared before the reload, so the button turns active
                            // again while the list refreshes. The final toast reflects only
                            // generateJournal's result, not the reload's.
                            onGeneratingChange(false)
                            TranscriptController.loadAllAiContents(context)
                            Ui4Toast.show(if (ok) "日记已生成" else "生成失败")
                        }
                    })
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
    }
}

/** Aucune entrée `JOURNAL` : une ligne d'aide sous l'en-tête. */
@Composable
internal fun JournalEmptyState() {
    Text(
        text = "还没有日记。点右上角「生成日记」，为有录音的一天写一篇。",
        color = Ui4.muted,
        fontSize = 13.sp,
        lineHeight = 19.sp,
    )
}

// ─────────────────────────────────────────────────────────────────────────────
// Helpers internes layout.
// ─────────────────────────────────────────────────────────────────────────────

// Date ISO → "今天 HH:mm" / "昨天 HH:mm" / "M月d日 HH:mm" ; en cas d'échec de
// parsing, les 16 premiers caractères bruts.
private fun formatJournalDate4(iso: String): String {
    // Any parse or conversion exception lands in the catch below rather than breaking the card.
    return try {
        // Moved to the device zone, so the time agrees with the day label below.
        val dt = OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()).toOffsetDateTime()
        // The calendar day is taken in the device zone so it can be compared with LocalDate.now,
        // which also uses that zone.
        val local = dt.atZoneSameInstant(ZoneId.systemDefault()).toLocalDate()
        val today = LocalDate.now()
        val dayLabel = when (local) {
            today -> "今天"
            today.minusDays(1) -> "昨天"
            else -> "${local.monthValue}月${local.dayOfMonth}日"
        }
        // Zero-padding turns, for example, hour 9 and minute 5 into "09" and "05", giving "今天
        // 09:05" for today.
        val h = dt.hour.toString().padStart(2, '0')
        val m = dt.minute.toString().padStart(2, '0')
        "$dayLabel $h:$m"
    } catch (e: Exception) {
        // take(16) returns the whole string when it is shorter. On a standard ISO timestamp, it
        // keeps the date and the hours and minutes.
        iso.take(16)
    }
}
