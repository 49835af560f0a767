package com.ixrator.card.ui4

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class MorePage4ExpandItem(private val updateExpanded: MutableState<Boolean>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The fold both reads and flips updateExpanded, so its open state always matches the flag.
        Ui4Fold(
            expanded = updateExpanded.value,
            onToggle = { updateExpanded.value = !updateExpanded.value },
            icon = "🆕",
            tone = Ui4.gray,
            title = UpdateContentV4.title,
            children = {
                UpdateContentV4.sections.forEach { s ->
                    if (s.isNotEmpty()) {
                        // 4dp bottom padding spaces consecutive bullet rows apart.
                        Row(Modifier.padding(bottom = 4.dp)) {
                            Text("•", fontSize = 13.sp, modifier = Modifier.padding(end = 6.dp))
                            Text(s, fontSize = 13.sp)
                        }
                    }
                }
            },
        )
        Spacer(Modifier.height(12.dp))
    }
}
