/*
 * Saves a transcription interval given as a float, reloads it through TranscriptController, then
 * shows a toast for success or failure.
 */
package com.ixrator.card.ui4

import android.content.Context
import com.ixrator.card.transcript.TranscriptController

internal suspend fun applyTranscriptionInterval(context: Context, minutes: Float) {
    // The float is cut with toInt(), so 4.9 saves as 4, and the toast shows the same 4.
    val saved: Boolean = TranscriptController.saveTranscriptionInterval(context, minutes.toInt())
    TranscriptController.loadTranscriptionInterval(context)
    Ui4Toast.show(
        if (!saved) {
            "保存失败，请稍后再试"
        } else {
            "已保存：每 " + minutes.toInt() + " 分钟转写一批"
        }
    )
}
