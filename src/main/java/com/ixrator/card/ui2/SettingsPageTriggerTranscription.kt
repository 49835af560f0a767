/*
 * Asks TranscriptController to start transcription right away and reports the boolean result in a
 * short toast; being suspend, it needs a coroutine.
 */
package com.ixrator.card.ui2

import android.content.Context
import android.widget.Toast
import com.ixrator.card.transcript.TranscriptController

internal suspend fun triggerTranscription(context: Context) {
  val ok = TranscriptController.runTranscriptionNow(context)
  Toast.makeText(context, if (ok) {
          "已触发转写，GPU 约 1 分钟内开机"
        } else {
          "触发失败，请稍后再试"
        }, Toast.LENGTH_SHORT).show()
}
