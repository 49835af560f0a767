/*
 * Effect result that calls TranscriptController.clearProfileDetail when the disposable effect is
 * disposed.
 */
package com.ixrator.card.ui3

import androidx.compose.runtime.DisposableEffectResult
import com.ixrator.card.transcript.TranscriptController

private class ClearProfileDetailOnDispose : DisposableEffectResult {
    override fun dispose() {
        TranscriptController.clearProfileDetail()
    }
}
