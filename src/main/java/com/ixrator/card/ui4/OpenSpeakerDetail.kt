/*
 * Suspending wrapper that asks the transcript controller to open one profile's detail view.
 */
package com.ixrator.card.ui4

import android.content.Context
import com.ixrator.card.transcript.TranscriptController

private suspend fun openSpeakerDetail(context: Context, profileId: String) {
    TranscriptController.openProfileDetail(context, profileId)
}
