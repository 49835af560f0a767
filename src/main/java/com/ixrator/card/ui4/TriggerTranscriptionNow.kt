/*
 * Asks TranscriptController to start a transcription run right away and shows a toast that depends
 * only on the returned flag.
 */
package com.ixrator.card.ui4

import android.content.Context
import com.ixrator.card.transcript.TranscriptController

internal suspend fun triggerTranscriptionNow(context: Context) {
    val started: Boolean = TranscriptController.runTranscriptionNow(context)
    Ui4Toast.show(
        if (started) {
            "已触发转写，GPU 约 1 分钟内开机"
        } else {
            "触发失败，请稍后再试"
        }
    )
}
