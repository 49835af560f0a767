/*
 * Saves an integer transcription interval and shows a toast on whether it saved; unlike
 * applyTranscriptionInterval, it does not reload the setting afterwards.
 */
package com.ixrator.card.ui4

import android.content.Context
import com.ixrator.card.transcript.TranscriptController

internal suspend fun saveTranscriptionMinutes(context: Context, minutes: Int) {
    val saved: Boolean = TranscriptController.saveTranscriptionInterval(context, minutes)
    Ui4Toast.show(
        if (saved) {
            "已保存，GPU 将按 " + minutes + " 分钟一批转写"
        } else {
            "保存失败，请稍后再试"
        }
    )
}
