package com.ixrator.card.ui4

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

// "关于"分组：标题 + 卡片（两行，第二行切换更新说明的展开状态）+ 间距 16
internal class MorePage4AboutItem(private val updateExpanded: MutableState<Boolean>) {
    /**
     * Declared as a LazyItemScope extension so it is invoked inside a lazy list item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // 关于
        GroupTitle("关于")
        Ui4Card(padding = 0.dp) {
            Ui4Row(height = 52.dp) {}
            // Flips updateExpanded on tap; the hint text below reads the same state, so it
            // switches between 点击收起 and 点击展开.
            Ui4Row(height = 52.dp, onClick = { updateExpanded.value = !updateExpanded.value }) {
                IconBox("🆕")
                Spacer(Modifier.width(10.dp))
                Text("更新说明", fontSize = 15.sp, modifier = Modifier.weight(1f))
                Text(if (updateExpanded.value) "点击收起" else "点击展开", fontSize = 13.sp, color = Ui4.muted)
                Text("›", fontSize = 17.sp, color = Ui4.muted, modifier = Modifier.padding(start = 6.dp))
            }
        }
        // 16dp gap separates this group from whatever follows.
        Spacer(Modifier.height(16.dp))
    }
}
