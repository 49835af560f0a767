/*
 * Checks that every VadKind engine flags more than 40% of TestSpeech frames as speech, and flags
 * no frame of one second of silence or of faint seeded noise. Each detector is closed before the
 * next engine is tried.
 */
package com.ixrator.card

import androidx.test.core.app.ApplicationProvider
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VoiceActivityDetectorTest {
    @Test
    fun everyEngineHearsSpeechButNotSilenceOrFaintNoise() {
        // Seed 7 makes the noise the same on every run. Samples fall in -150 until 150, with
        // 16,000 of them giving one second at 16 kHz.
        val noise = Random(7).let { r -> ShortArray(16_000) { (r.nextInt(-150, 150)).toShort() } }
        for (kind in VadKind.entries) {
            val detector = createVoiceActivityDetector(kind, ApplicationProvider.getApplicationContext())
            val speech = share(detector, TestSpeech.samples, kind)
            assertTrue("$kind heard ${speech}", speech > 0.4)
            assertEquals("$kind in silence", 0.0, share(detector, ShortArray(16_000), kind), 0.0)
            assertEquals("$kind in faint noise", 0.0, share(detector, noise, kind), 0.0)
            detector.close()
        }
    }

    private fun share(detector: VoiceActivityDetector, samples: ShortArray, kind: VadKind): Double {
        // Splits the samples into frames of the engine's own size and drops a short trailing
        // frame. The result is the fraction of frames the detector marks as speech.
        val frames = samples.toList().chunked(kind.samplesPerFrame).filter { it.size == kind.samplesPerFrame }
        return frames.withIndex().count { (i, f) -> detector.accept(PcmFrame(i.toLong(), i * 20L, 16_000, f.toShortArray())).isSpeech }.toDouble() / frames.size
    }
}
