/*
 * Builds the detail page's top-bar lazy item, creating rename, export and refresh callbacks and
 * passing them with the title and back action to DetailTopBar.
 */
package com.ixrator.card.ui4

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixrator.card.transcript.TranscriptController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.ixrator.card.ui2.DetailTopBar

@Composable
internal fun LazyItemScope.DetailPage4TopBarItem(
    displayTitle: String,
    onBack: () -> Unit,
    scope: CoroutineScope,
    context: Context,
    sessionId: String,
    renameInput: androidx.compose.runtime.MutableState<String>,
    renameDialog: androidx.compose.runtime.MutableState<Boolean>,
    exportDialog: androidx.compose.runtime.MutableState<Boolean>
) {
    // Keyed on displayTitle so the rename field is prefilled with the current title.
    val onRename = remember(displayTitle) {
        {
            renameInput.value = displayTitle
            renameDialog.value = true
        }
    }
    val onExport = remember { { exportDialog.value = true } }
    // Re-keyed on scope, context and sessionId, and the toast appears only after openSession
    // returns, within the caller's scope.
    val onRefresh: () -> Unit = remember(scope, context, sessionId) {
        {
            scope.launch {
                TranscriptController.openSession(context, sessionId)
                Ui4Toast.show("已刷新")
            }
        }
    }
    DetailTopBar(displayTitle, onBack, onRename, onExport, onRefresh)
}
