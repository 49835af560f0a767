/*
 * Provides a lazy-list item that draws DetailTopBar and turns its actions into state changes.
 * Rename copies the current title into the input before it raises the dialog flag. Export only
 * raises its own flag, and back goes straight to onBack.
 */
package com.ixrator.card.ui3

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.ixrator.card.ui2.DetailTopBar

internal class DetailTopBarContent(
	private val displayTitle: String,
	private val onBack: () -> Unit,
	private val scope: CoroutineScope,
	private val context: Context,
	private val sessionId: String,
	private val renameInput: MutableState<String>,
	private val renameDialog: MutableState<Boolean>,
	private val exportDialog: MutableState<Boolean>
) : @Composable
(LazyItemScope) -> Unit {
	@Composable
	override fun invoke(itemScope: LazyItemScope) {
		// refreshSession suspends, so the refresh action starts a coroutine on the given scope
		// instead of blocking the click handler.
		DetailTopBar(
			displayTitle = displayTitle,
			onBack = onBack,
			onRename = { renameInput.value = displayTitle; renameDialog.value = true },
			onExport = { exportDialog.value = true },
			onRefresh = { scope.launch { refreshSession(context, sessionId) } }
		    )
	}
}
