/*
 * Runs the speaker self-check off the main thread and puts its report, or an error line, into a
 * Compose state, then clears the running flag.
 */
package com.ixrator.card.ui4

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ixrator.card.voice.SpeakerSelfCheck
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runSpeakerSelfCheck(context: Context, speakerSelfCheckResult: MutableState<String?>, speakerSelfCheckRunning: MutableState<Boolean>) {
    // Any failure other than cancellation becomes the result text, using the exception's message
    // or, if that is null, its class name.
    val fullBlock: String = try {
        withContext(Dispatchers.IO) { SpeakerSelfCheck.run(context) }
    } catch (err: CancellationException) {
        // A cancelled check writes nothing; cancellation goes on to the caller.
        throw err
    } catch (err: Throwable) {
        "自检失败：" + (err.message ?: err.javaClass.simpleName)
    }
    speakerSelfCheckResult.value = fullBlock
    // The running flag is cleared only after the result is set; if the check is cancelled, neither
    // state changes.
    speakerSelfCheckRunning.value = false
}
