package com.ixrator.card.ui4

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun PairDialog4(
    code: String,
    onCodeChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The cancel button calls the same onDismiss as closing the modal, so both ways out behave the
    // same.
    Ui4Modal(
        onDismiss = onDismiss,
        title = "配对服务器",
        actions = {
            Ui4ModalButton(text = "取消", outlined = true, onClick = onDismiss)
            Ui4ModalButton(text = "配对", primary = true, onClick = onConfirm)
        },
    ) {
        Text(
            "在服务器控制台生成配对码后，在这里输入。重新配对会断开旧连接，配对成功后录音会自动上传。",
            color = Ui4.muted, fontSize = 13.sp, lineHeight = 20.sp,
        )
        Spacer(modifier = Modifier.height(10.dp))
        // The code is passed on exactly as typed, with no trimming.
        OutlinedTextField(
            value = code, onValueChange = onCodeChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("配对码") },
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Ui4.accent,
                unfocusedBorderColor = Ui4.border,
                focusedContainerColor = Ui4.surface,
                unfocusedContainerColor = Ui4.surface,
            ),
        )
    }
}

@Composable
private fun IntervalDialog4(
    input: String,
    onInputChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    Ui4Modal(
        onDismiss = onDismiss,
        title = "自动转写间隔",
        actions = {
            Ui4ModalButton(text = "取消", outlined = true, onClick = onDismiss)
            Ui4ModalButton(text = "保存", primary = true, onClick = onConfirm)
        },
    ) {
        Text(
            "每隔多久把新录音送去 AI 转写一次。显卡按开机时间计费，攒一批一起转更省钱；也可以随时点“立即转写”。",
            color = Ui4.muted, fontSize = 13.sp, lineHeight = 20.sp,
        )
        Spacer(modifier = Modifier.height(10.dp))
        // The number keyboard is only a hint, so pasted text can still be non-numeric and the
        // value reaches the caller as a raw string.
        OutlinedTextField(
            value = input, onValueChange = onInputChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("间隔（分钟）") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            shape = RoundedCornerShape(10.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Ui4.accent,
                unfocusedBorderColor = Ui4.border,
                focusedContainerColor = Ui4.surface,
                unfocusedContainerColor = Ui4.surface,
            ),
        )
    }
}

/** 解析 HH:mm 形式的时间为当天的分钟数，失败返回 null。 */
private fun parseHhMm4(input: String): Int? {
    // Only the outer whitespace is trimmed, so "07 : 30" fails because " 30" is not a valid
    // integer, while "7:5" parses as 07:05.
    val s = input.trim().split(":")
    // Anything other than exactly one colon, such as "07:30:00" or "0730", gives null rather than
    // a partial result.
    if (s.size != 2) return null
    val h = s[0].toIntOrNull() ?: return null
    val m = s[1].toIntOrNull() ?: return null
    // Out-of-range parts like "24:00" or "12:60" are rejected instead of wrapping into the next
    // hour or day.
    if (h !in 0..23 || m !in 0..59) return null
    // The result lies in 0..1439. For example, "07:30" gives 7 * 60 + 30 = 450.
    return h * 60 + m
}
