/*
 * Merges profile into target through TranscriptController, sets busy around the suspended call,
 * shows a toast with the result and dismisses only on success.
 */
package com.ixrator.card.ui3

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ixrator.card.transcript.SpeakerProfileDto
import com.ixrator.card.transcript.TranscriptController

private suspend fun mergeSpeakersAndDismiss(
    context: Context,
    target: SpeakerProfileDto,
    profile: SpeakerProfileDto,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
) {
    busy.value = true
    val merged: Boolean = TranscriptController.mergeSpeakers(context, listOf(target.profileId, profile.profileId))
    // Clearing busy before the toast re-enables busy-gated controls whether the merge succeeded or
    // failed.
    busy.value = false
    // On success the toast names target's displayLabel; on failure it asks the user to try again
    // later.
    Ui3Toast.show(
        if (merged) {
            "已合并到 ${target.displayLabel}"
        } else {
            "合并失败，请稍后再试"
        },
    )
    if (merged) {
        onDismiss()
    }
}
