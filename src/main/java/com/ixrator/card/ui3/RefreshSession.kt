/*
 * Reopens the session through TranscriptController, then shows a short confirmation toast.
 */
package com.ixrator.card.ui3

import android.content.Context
import com.ixrator.card.transcript.TranscriptController

internal suspend fun refreshSession(
	context: Context,
	sessionId: String,
) { TranscriptController.openSession(context, sessionId); Ui3Toast.show("已刷新") }
