package com.ixrator.card.ui4

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrator.card.RecordingController
import com.ixrator.card.SleepPolicy
import com.ixrator.card.SleepSchedule

@Composable
private fun SleepFold4(schedule: SleepSchedule) {
    val context = LocalContext.current
    // This is not keyed, so the fold stays open or closed when the schedule changes.
    val expanded = remember { mutableStateOf(false) }
    // Each draft is keyed to its saved value, so a change to the stored schedule discards unsaved
    // edits to that field only.
    val enabled = remember(schedule.enabled) { mutableStateOf(schedule.enabled) }
    val startInput = remember(schedule.startMinutes) { mutableStateOf(SleepPolicy.formatMinutes(schedule.startMinutes)) }
    val endInput = remember(schedule.endMinutes) { mutableStateOf(SleepPolicy.formatMinutes(schedule.endMinutes)) }
    Ui4Fold(
        title = "睡眠策略",
        emoji = "\uD83C\uDF19",
        iconTint = Ui4.purple,
        expanded = expanded.value,
        onToggle = { expanded.value = !expanded.value }
    ) {
        SettingToggleRow4(
            title = "启用睡眠",
            checked = enabled.value,
            onCheckedChange = { enabled.value = it },
            desc = "夜间自动暂停录音、早上自动恢复，省电也省空间。"
        )
        // Hiding the time fields keeps their text, which is still parsed and saved below.
        if (enabled.value) {
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = startInput.value,
                    onValueChange = { startInput.value = it },
                    label = { Text("开始") },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    textStyle = TextStyle(fontSize = 13.sp),
                    shape = RoundedCornerShape(10.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Ui4.surface,
                        unfocusedContainerColor = Ui4.surface,
                        focusedBorderColor = Ui4.accent,
                        unfocusedBorderColor = Ui4.border
                    )
                )
                Text(
                    "至",
                    modifier = Modifier.padding(horizontal = 8.dp),
                    color = Ui4.muted,
                    fontSize = 13.sp
                )
                OutlinedTextField(
                    value = endInput.value,
                    onValueChange = { endInput.value = it },
                    label = { Text("结束") },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    textStyle = TextStyle(fontSize = 13.sp),
                    shape = RoundedCornerShape(10.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Ui4.surface,
                        unfocusedContainerColor = Ui4.surface,
                        focusedBorderColor = Ui4.accent,
                        unfocusedBorderColor = Ui4.border
                    )
                )
            }
            Spacer(Modifier.height(8.dp))
        }
        // Both times are parsed even with sleep disabled, so bad text in a hidden field still
        // blocks saving the toggle.
        Ui4PrimaryPill("保存睡眠策略", onClick = {
            val start = parseHhMm4(startInput.value)
            val end = parseHhMm4(endInput.value)
            if (start == null || end == null) {
                Ui4Toast.show("时间格式应为 HH:MM，例如 23:00")
                return@Ui4PrimaryPill
            }
            RecordingController.setSleepSchedule(
                context,
                SleepSchedule(enabled.value, start, end)
            )
            Ui4Toast.show("睡眠策略已保存")
        })
    }
}
