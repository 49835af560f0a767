package com.ixrator.card.ui4

import android.content.Context
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import com.ixrator.card.LocalRecordingItem
import com.ixrator.card.RecordingController
import com.ixrator.card.RecordingUiState
import kotlinx.coroutines.launch

private fun readUiState(uiState: MutableState<RecordingUiState>) = uiState.value
private fun readRecordings(recordings: MutableState<List<LocalRecordingItem>>) = recordings.value
fun readUploadSummary(uploadSummary: MutableState<RecordingController.UploadSummary>) = uploadSummary.value
private fun readSessionsState(
    sessionsState: MutableState<com.ixrator.card.transcript.TranscriptController.SessionsUiState>
) = sessionsState.value
fun writeShowStatusDetail(showStatusDetail: MutableState<Boolean>, value: Boolean) { showStatusDetail.value = value }
private fun readShowStatusDetail(showStatusDetail: MutableState<Boolean>) = showStatusDetail.value
private fun readPendingLocal(pendingLocal: MutableState<LocalRecordingItem?>) = pendingLocal.value
private fun writePendingLocal(pendingLocal: MutableState<LocalRecordingItem?>, value: LocalRecordingItem?) { pendingLocal.value = value }
fun readQuery(query: MutableState<String>) = query.value
fun writeQuery(query: MutableState<String>, value: String) { query.value = value }
fun readDateFrom(dateFrom: MutableState<String>) = dateFrom.value
fun writeDateFrom(dateFrom: MutableState<String>, value: String) { dateFrom.value = value }
fun readDateTo(dateTo: MutableState<String>) = dateTo.value
fun writeDateTo(dateTo: MutableState<String>, value: String) { dateTo.value = value }
fun readHeroExpanded(heroExpanded: MutableState<Boolean>) = heroExpanded.value
fun writeHeroExpanded(heroExpanded: MutableState<Boolean>, value: Boolean) { heroExpanded.value = value }
fun readUpdateExpanded(updateExpanded: MutableState<Boolean>) = updateExpanded.value
fun writeUpdateExpanded(updateExpanded: MutableState<Boolean>, value: Boolean) { updateExpanded.value = value }

private fun openSession(
    onOpenSession: (String, String?) -> Unit,
    s: com.ixrator.card.db.TranscriptCacheEntity
) {
    // No second value is passed when opening from a cached session.
    onOpenSession(s.sessionId, null)
}

private fun selectPendingLocal(item: LocalRecordingItem, pendingLocal: MutableState<LocalRecordingItem?>) {
    writePendingLocal(pendingLocal, item)
}

// Lays out the home list: update banner, hero summary, search filters and upload status,
// then either the empty state or the grouped rows with a header per group, and a trailing item.
private fun buildHomeList(
    allRows: List<HomeRow4>,
    groups: List<Pair<String, List<HomeRow4>>>,
    updateExpanded: MutableState<Boolean>,
    todayCount: Int,
    todayMinutes: Int,
    pendingCount: Int,
    heroExpanded: MutableState<Boolean>,
    query: MutableState<String>,
    dateFrom: MutableState<String>,
    dateTo: MutableState<String>,
    uploadSummary: MutableState<RecordingController.UploadSummary>,
    showStatusDetail: MutableState<Boolean>,
    lazyColumn: androidx.compose.foundation.lazy.LazyListScope
) {
    lazyColumn.item {
        updateBannerContent(updateExpanded)
    }
    lazyColumn.item {
        heroSummaryContent(todayCount, todayMinutes, pendingCount, heroExpanded)
    }
    lazyColumn.item {
        searchFilterContent(query, dateFrom, dateTo)
    }
    lazyColumn.item {
        uploadStatusContent(pendingCount, uploadSummary, showStatusDetail)
    }
    // The empty state depends on allRows, not groups. If allRows has items but groups is empty,
    // only the fixed items and the footer appear.
    if (allRows.isEmpty()) {
        lazyColumn.item { homeEmptyContent() }
    } else {
        for ((label, rows) in groups) {
            // Keys must be unique across the whole list. The "g:" prefix keeps header keys apart
            // from row keys, but two groups with the same label would repeat a key, which Compose
            // rejects at runtime.
            lazyColumn.item(key = "g:$label") {
                groupHeaderContent(label)
            }
            // Row keys share the list with every group, so a key repeated in two groups breaks the
            // list just as a duplicate within one group would.
            lazyColumn.items(rows, key = { it.key }) { row ->
                rowItemContent(row)
            }
        }
    }
    // The footer is added in both branches, so it always comes last.
    lazyColumn.item { homeListFooter() }
}

private fun hideStatusDetailAndLaunch(
    scope: kotlinx.coroutines.CoroutineScope,
    showStatusDetail: MutableState<Boolean>,
    context: Context
) {
    // The detail is hidden at once, before the refresh starts, so closing it never waits on the
    // coroutine.
    writeShowStatusDetail(showStatusDetail, false)
    scope.launch {
        statusDetailRefresh(context)
    }
}
