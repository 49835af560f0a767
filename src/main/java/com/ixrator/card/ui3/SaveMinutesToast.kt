/*
 * Saves an Int minute count as the transcription interval and toasts the outcome; unlike
 * SaveIntervalToast, it does not reload the interval afterwards.
 */
package com.ixrator.card.ui3

import android.content.Context
import com.ixrator.card.transcript.TranscriptController

internal class SaveMinutesToast(private val context: Context,
                                private val minutes: Int) {
    suspend operator fun invoke() {
        val ok = TranscriptController.saveTranscriptionInterval(this.context, this.minutes)
        Ui3Toast.show(if (ok) ("已保存，GPU 将按 " + this.minutes + " 分钟一批转写") else "保存失败，请稍后再试")
    }
}
