/*
 * Renders the speakers-list page header as a run of siblings inside a lazy list item: a back link,
 * a refresh link, a title and a short usage note. Refresh runs on the scope the caller passes in,
 * so that coroutine outlives neither more nor less than the caller's scope, whatever happens to
 * this composable.
 */
package com.ixrator.card.ui3

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.ixrator.card.transcript.TranscriptController

@Composable
internal fun LazyItemScope.SpeakersListPage3Item(
    onBack: () -> Unit,
    scope: CoroutineScope,
    context: Context,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = "‹ 返回",
            color = Ui3.accent,
            fontSize = 15.sp,
            modifier = Modifier
                .width(72.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onBack,
                ),
        )
        // The weighted spacer takes all free width, which pins the refresh link to the row's right
        // edge.
        Spacer(Modifier.weight(1f))
        Text(
            text = "刷新",
            color = Ui3.accent,
            fontSize = 13.sp,
            modifier = Modifier
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = { scope.launch { TranscriptController.refreshSpeakers(context) } },
                ),
        )
    }
    Text("发言人档案", fontSize = 22.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
    // The note says unknown speakers can be named and merged, and that tapping one lists their
    // lines.
    Text(
        "给未知人物起名字、把同一个人合并起来；转写里会直接显示人物名。点人物可查看他说过的每一句话。",
        color = Ui3.muted,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
    Spacer(Modifier.height(10.dp))
}
