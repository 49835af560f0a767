/*
 * Asks TranscriptController to start transcription immediately, then shows a success or failure
 * toast based on the Boolean it returns.
 */
package com.ixrator.card.ui3

import android.content.Context
import com.ixrator.card.transcript.TranscriptController

internal class RunTranscriptionToast(private val context: Context) {
    suspend operator fun invoke() {
        val ok = TranscriptController.runTranscriptionNow(this.context)
        Ui3Toast.show(if (ok) "已触发转写，GPU 约 1 分钟内开机" else "触发失败，请稍后再试")
    }
}
