/*
 * Wraps the update notes in a Ui3Fold whose open flag is the caller's MutableState, then adds 12
 * dp of space below.
 */
package com.ixrator.card.ui3

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 更新说明折叠项：
 * - 展开状态取自 [updateExpanded]，点击切换展开/收起
 * - 展开后显示 [updateContent]
 */
@Composable
internal fun LazyItemScope.UpdateFoldItem(
    updateExpanded: MutableState<Boolean>,
    updateContent: @Composable ColumnScope.() -> Unit,
) {
    // onToggle inverts the current value rather than setting a fixed one. Repeated taps therefore
    // alternate, and toggles made elsewhere through the same state are kept.
    Ui3Fold(
        open = updateExpanded.value,
        onToggle = {
            updateExpanded.value = !updateExpanded.value
        },
        tag = "🆕",
        accent = Ui3.gray,
        title = UpdateContentV3.title,
        content = updateContent,
    )
    Spacer(modifier = Modifier.height(12.dp))
}
