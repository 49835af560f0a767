package com.ixrator.card.transcript

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Dialog for renaming, merging and locking one speaker profile. Every action closes the dialog
 * only on success. A failed or throwing request leaves it open, so the user can retry.
 */
@Composable
private fun SpeakerProfileDialog(profile: SpeakerProfileDto, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val speakers by remember { TranscriptController.speakersState }
    var nameInput by remember { mutableStateOf(profile.displayName ?: "") }
    var showMergePicker by remember { mutableStateOf(false) }
    // Only the exact status "LOCKED" counts as locked. Any other status shows as unlocked and the
    // button offers to lock.
    val locked = profile.status == "LOCKED"
    // Merge targets exclude this profile and profiles already marked "MERGED". A null speakers
    // state yields an empty list, which shows the "nothing to merge" text.
    val others = speakers?.profiles.orEmpty().filter {
        it.profileId != profile.profileId && it.status != "MERGED"
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text("管理人物：${profile.displayLabel}") },
        text = {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                Text("起名字", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                OutlinedTextField(
                    value = nameInput,
                    onValueChange = { nameInput = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("这个人的名字") },
                    singleLine = true,
                )
                Spacer(Modifier.height(4.dp))
                Button(onClick = {
                    scope.launch {
                        // The name is trimmed before sending, so whitespace-only input is sent as
                        // an empty string.
                        val trimmed = nameInput.trim()
                        val targetId = profile.profileId
                        val apiCall: suspend (String) -> retrofit2.Response<Void> = {
                            currentApi(context).setSpeakerProfileDisplayNameResponse(targetId, mapOf("displayName" to it))
                        }
                        // Success shows a toast, reloads the query when one is set, then
                        // dismisses. A non-2xx response only shows a toast.
                        try {
                            val response = apiCall(trimmed)
                            if (response.isSuccessful) {
                                toastMessage(context, "已保存")
                                query?.reload()
                                onDismiss()
                            } else {
                                toastMessage(context, "保存失败")
                            }
                        } catch (error: Exception) {
                            // Thrown errors, such as network failures, are turned into a readable
                            // toast instead of escaping the coroutine.
                            toastMessage(context, error.friendlyMessage(context))
                        }
                    }
                }) { Text("保存名字") }
                Spacer(Modifier.height(12.dp))
                Text("合并", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text("把“${profile.displayLabel}”合并到另一个人物，合并后它的句子归对方。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                if (others.isEmpty()) {
                    Text("没有可合并的其他人物", fontSize = 13.sp)
                } else {
                    // The target list starts collapsed, and this button toggles it.
                    TextButton(onClick = { showMergePicker = !showMergePicker }) {
                        Text(if (showMergePicker) "收起合并列表" else "选一个人合并进去")
                    }
                    if (showMergePicker) {
                        others.forEach { target ->
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Direction matters: the profile being managed is the
                                        // source, and the tapped row is the target. The request is
                                        // addressed by target id, and the source goes in the body.
                                        scope.launch {
                                            val targetId = target.profileId
                                            val sourceId = profile.profileId
                                            try {
                                                val response = currentApi(context).mergeSpeakerProfilesResponse(targetId, mapOf("sourceProfileId" to sourceId))
                                                if (response.isSuccessful) {
                                                    toastMessage(context, "已合并到 ${target.displayLabel}")
                                                    query?.reload()
                                                    onDismiss()
                                                } else {
                                                    toastMessage(context, "合并失败")
                                                }
                                            } catch (error: Exception) {
                                                toastMessage(context, error.friendlyMessage(context))
                                            }
                                        }
                                    }
                                    .padding(vertical = 6.dp),
                            ) {
                                // speakerCount is shown as the number of sentences attributed to
                                // that profile.
                                Text("→ ${target.displayLabel}（${target.speakerCount} 句）", color = MaterialTheme.colorScheme.primary, fontSize = 14.sp)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(if (locked) "已锁定：后台处理不会覆盖" else "未锁定", Modifier.weight(1f), fontSize = 13.sp)
                    OutlinedButton(onClick = {
                        scope.launch {
                            // The new value is the opposite of the status read at composition. For
                            // example, a "LOCKED" profile sends locked=false.
                            val nextLocked = !locked
                            val targetId = profile.profileId
                            try {
                                val response = currentApi(context).setSpeakerProfileLockedResponse(targetId, mapOf("locked" to nextLocked))
                                if (response.isSuccessful) {
                                    toastMessage(context, if (nextLocked) "已锁定" else "已解锁")
                                    query?.reload()
                                    onDismiss()
                                } else {
                                    toastMessage(context, "操作失败")
                                }
                            } catch (error: Exception) {
                                toastMessage(context, error.friendlyMessage(context))
                            }
                        }
                    }) { Text(if (locked) "解锁" else "锁定") }
                }
                Spacer(Modifier.height(8.dp))
                Text("拆分功能将在后续版本提供（服务端接口已就绪）。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
        },
    )
}
