/*
 * Adds one chip per tag to the enclosing flow row, in list order, and nothing for an empty list.
 */
package com.ixrator.card.ui4

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.AiSummaryCard4TagChips(tagList: List<String>) {
    tagList.forEach { tag -> Ui4Chip(tag) }
}
