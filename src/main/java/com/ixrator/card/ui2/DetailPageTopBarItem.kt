/*
 * Builds the top bar for a session detail page and wires its back, rename, export and refresh
 * actions to the dialog flags and coroutine scope passed in. Rename and export only set shared
 * state that dialogs elsewhere observe. Refresh starts a job in the given scope.
 */
package com.ixrator.card.ui2

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DetailPageTopBarItem(
    private val displayTitle: String,
    private val onBack: () -> Unit,
    private val scope: CoroutineScope,
    private val context: Context,
    private val sessionId: String,
    private val renameInput: MutableState<String>,
    private val renameDialog: MutableState<Boolean>,
    private val exportDialog: MutableState<Boolean>,
) {
    @Composable
    internal fun LazyItemScope.Content() {
        // Keyed on displayTitle, so the rename dialog opens filled with the title shown now and
        // not an earlier one.
        val onRename = remember(displayTitle) {
            {
                renameInput.value = displayTitle
                renameDialog.value = true
            }
        }
        // Needs no keys, because it only sets the export dialog flag.
        val onExport = remember {
            { exportDialog.value = true }
        }
        // Rebuilt when scope, context or sessionId change, so the launched refresh job always
        // targets the session now shown.
        val onRefresh = remember<() -> Unit>(scope, context, sessionId) {
            { scope.launch(block = refreshDetail(context, sessionId)) }
        }
        DetailTopBar(
            displayTitle = displayTitle,
            onBack = onBack,
            onRename = onRename,
            onExport = onExport,
            onRefresh = onRefresh,
        )
    }
}
