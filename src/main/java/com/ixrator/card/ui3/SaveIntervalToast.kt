/*
 * Saves a Float minute count as the transcription interval, reloads the interval, then shows a
 * success or failure toast.
 */
package com.ixrator.card.ui3

import android.content.Context
import com.ixrator.card.transcript.TranscriptController

internal class SaveIntervalToast(private val context: Context,
                                 private val minutes: Float) {
    suspend operator fun invoke() {
        // toInt truncates, so 2.9 minutes is saved and displayed as 2.
        val ok = TranscriptController.saveTranscriptionInterval(this.context, this.minutes.toInt())
        // 保存后重新读取转写间隔
        TranscriptController.loadTranscriptionInterval(this.context)
        Ui3Toast.show(if (ok) ("已保存：每 " + this.minutes.toInt() + " 分钟转写一批") else "保存失败，请稍后再试")
    }
}
