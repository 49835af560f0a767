/*
 * Disposal hook that clears the transcript controller's profile detail when its composable effect
 * leaves composition.
 */
package com.ixrator.card.ui4

import androidx.compose.runtime.DisposableEffectResult
import com.ixrator.card.transcript.TranscriptController

private class ClearProfileDetailOnDispose : DisposableEffectResult {
    override fun dispose() {
        TranscriptController.clearProfileDetail()
    }
}
