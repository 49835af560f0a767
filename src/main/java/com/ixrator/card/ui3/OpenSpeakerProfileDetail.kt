/*
 * Suspending wrapper that only forwards context and profileId to
 * TranscriptController.openProfileDetail.
 */
package com.ixrator.card.ui3

import android.content.Context
import com.ixrator.card.transcript.TranscriptController

private suspend fun OpenSpeakerProfileDetail(
    context: Context,
    profileId: String,
) {
    TranscriptController.openProfileDetail(context, profileId)
}
