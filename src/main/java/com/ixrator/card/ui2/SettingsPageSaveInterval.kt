/*
 * Saves the transcription batch interval through TranscriptController, then shows a short toast
 * with the minutes on success or a retry message otherwise.
 */
package com.ixrator.card.ui2

import android.content.Context
import android.widget.Toast
import com.ixrator.card.transcript.TranscriptController

internal suspend fun saveInterval(context: Context, minutes: Int) {
  val ok = TranscriptController.saveTranscriptionInterval(context, minutes)
  Toast.makeText(context, if (ok) {
          "已保存，GPU 将按 $minutes 分钟一批转写"
        } else {
          "保存失败，请稍后再试"
        }, Toast.LENGTH_SHORT).show()
}
