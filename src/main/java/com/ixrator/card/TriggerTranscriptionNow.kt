/*
 * Starts transcription right away through TranscriptController and reports success or failure in a
 * short toast.
 */
package com.ixrator.card

import android.content.Context
import android.widget.Toast
import com.ixrator.card.transcript.TranscriptController

suspend fun triggerTranscriptionNow(context: Context) {
    val ok = TranscriptController.runTranscriptionNow(context)
    Toast.makeText(
        context,
        if (ok) "已触发转写，GPU 约 1 分钟内开机" else "触发失败，请稍后再试",
        Toast.LENGTH_SHORT
    ).show()
}
