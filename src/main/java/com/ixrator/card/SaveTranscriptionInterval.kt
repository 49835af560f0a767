/*
 * Saves the transcription interval through TranscriptController and reports the outcome in a short
 * toast.
 */
package com.ixrator.card

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.ixrator.card.transcript.TranscriptController

suspend fun saveTranscriptionInterval(
    context: Context,
    minutes: Int,
    showDialog: MutableState<Boolean>
) {
    val ok = TranscriptController.saveTranscriptionInterval(context, minutes)
    Toast.makeText(
        context,
        if (ok) "已保存，GPU 将按 $minutes 分钟一批转写" else "保存失败，请稍后再试",
        Toast.LENGTH_SHORT
    ).show()
    // The dialog closes only on success; on failure it stays open for another try.
    if (ok) showDialog.value = false
}
