/*
 * Emits one Ui3Chip for each tag, in list order, as content for a flow row; an empty list draws
 * nothing.
 */
package com.ixrator.card.ui3

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
internal class TagChips(
	private val tagList: List<String>
) : @Composable
(FlowRowScope) -> Unit {
	@Composable override fun invoke(flowRowScope: FlowRowScope) { for (tag in tagList) { Ui3Chip(tag) } }
}
