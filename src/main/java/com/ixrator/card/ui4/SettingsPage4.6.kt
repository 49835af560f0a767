package com.ixrator.card.ui4

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.ClosedFloatingPointRange

// ─── Page 4: 设置（重排 + 自定义 speedButtons + 主题取色 + 文件夹排序） ────

/**
 * 默认 speedButtons：相对 +1 一组 + 绝对速度档组。
 */
private val DEFAULT_SPEED_BUTTONS = listOf(
  "r-1", "r0.5", "r+0.5", "r+1",
  "a1.5", "a1.25", "a1.0", "a0.75", "a0.5", "a0.25"
)

/**
 * Settings row with title and value on one line, a slider below, then a muted description.
 * valueText is shown as passed and is not derived from value.
 */
@Composable
private fun SettingSliderRow4(
  title: String, valueText: String,
  value: Float, range: ClosedFloatingPointRange<Float>,
  steps: Int, onValueChange: (Float) -> Unit,
  onValueChangeFinished: (() -> Unit)? = null,
  desc: String, modifier: Modifier = Modifier,
  icon: String? = null,
) {
  // The caller's modifier applies only to this outer column. Inner rows start from a fresh
  // Modifier.
  Column(modifier = modifier.fillMaxWidth()) {
    Row(Modifier.fillMaxWidth().height(40.dp), verticalAlignment = Alignment.CenterVertically) {
      // With no icon the spacer is skipped as well, so the title sits flush left.
      if (icon != null) { IconBox(icon, Ui4.accent); Spacer(Modifier.width(10.dp)) }
      // Weight takes the leftover width, which pushes valueText to the right edge.
      Text(title, modifier = Modifier.weight(1f), fontSize = 15.sp)
      Text(valueText, color = Ui4.muted, fontSize = 13.sp)
    }
    Ui4Slider(value, onValueChange, range, steps, onValueChangeFinished = onValueChangeFinished)
    Text(desc, color = Ui4.muted, fontSize = 11.5.sp, lineHeight = 17.sp, modifier = Modifier.padding(bottom = 4.dp))
  }
}
