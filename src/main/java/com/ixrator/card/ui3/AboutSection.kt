/*
 * Renders the 关于 group inside a lazy list item: a group title, a zero-padding card with two 52 dp
 * rows, and 16 dp of trailing space. The first row's leading content comes entirely from the
 * caller's aboutRow. The second row flips the caller-owned updateExpanded flag on click, so the
 * same MutableState can also be passed to UpdateFoldItem and both places toggle one shared value.
 */
package com.ixrator.card.ui3

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrator.card.ui2.GroupTitle
import com.ixrator.card.ui4.IconBox

/**
 * 关于分组：
 * - 标题「关于」下的卡片，第一行由 [aboutRow] 提供
 * - 第二行「更新说明」可点击，切换 [updateExpanded] 的展开/收起状态
 */
@Composable
internal fun LazyItemScope.AboutSection(
    updateExpanded: MutableState<Boolean>,
    aboutRow: @Composable RowScope.() -> Unit,
) {
    GroupTitle("关于")
    // The second row reads updateExpanded.value, so its hint recomposes when the flag changes:
    // true shows 点击收起 and false shows 点击展开. Each click inverts the current value, so repeated taps
    // alternate.
    Ui3Card(
        padding = 0.dp,
        content = {
            Ui3Row(
                minHeight = 52.dp,
                leading = aboutRow,
            )
            Ui3Row(
                minHeight = 52.dp,
                onClick = {
                    updateExpanded.value = !updateExpanded.value
                },
                leading = {
                    IconBox("🆕")
                    Spacer(modifier = Modifier.width(10.dp))
                    Text(
                        text = "更新说明",
                        modifier = Modifier.weight(1.0f),
                        fontSize = 15.sp,
                    )
                    Text(
                        text = if (updateExpanded.value) "点击收起" else "点击展开",
                        color = Ui3.muted,
                        fontSize = 13.sp,
                    )
                    Text(
                        text = "›",
                        modifier = Modifier.padding(start = 6.dp),
                        color = Ui3.muted,
                        fontSize = 17.sp,
                    )
                },
            )
        },
    )
    // Gap before whatever item follows this group.
    Spacer(modifier = Modifier.height(16.dp))
}
