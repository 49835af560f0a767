/*
 * Exercises the local-recordings flow from sealed WAV segments through RecordingController's list,
 * playback and deletion, and the auto-clean of uploaded audio, against the Room database and the
 * recordings directory. Each test first writes real segments with record(), which stores both the
 * file and its segment row with upload job, then refreshes RecordingController and checks the file
 * system and database rows. Database writes land asynchronously, so waitUntil polls while idling
 * the main looper. tearDown closes the database after each test.
 */
package com.ixrator.card

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ixrator.card.db.IxraTorDatabase
import com.ixrator.card.db.RecordingRepository
import com.ixrator.card.db.closeDatabase
import com.ixrator.card.ui2.Ui2Prefs
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class LocalRecordingsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter rather than a stored value, so each use asks IxraTorDatabase.get again instead of
     * keeping one instance across the test.
     */
    private val db get() = IxraTorDatabase.get(app)
    /**
     * Built anew on each access over the current db and the same recordings directory that
     * LocalRecordingStore writes to.
     */
    private val repo get() = RecordingRepository(app, db, LocalRecordingStore.recordingsDirectory(app))

    @After
    fun tearDown() = closeDatabase(db)

    @Test
    fun listPlayDeleteAndDeleteAudioKeepingTheRecord() {
        // The two start times differ so the newer one, second, sorts first in the list checked
        // below.
        val first = record("s1", 1_000_000L)
        val second = record("s2", 2_000_000L)
        RecordingController.refreshRecordings(app)
        assertEquals(listOf(second.fileName, first.fileName), RecordingController.recordingsState.value.map { it.fileName })
        // The storage summary over the refreshed list must equal the sum of both files' sizes.
        assertEquals(first.sizeBytes + second.sizeBytes, StoragePolicy.summarize(RecordingController.recordingsState.value).totalBytes)

        // Robolectric's MediaPlayer only accepts a data source with registered media info, here
        // 1,000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first.absolutePath), ShadowMediaPlayer.MediaInfo(1_000, 0))
        RecordingController.playRecording(first.absolutePath)
        assertEquals(first.absolutePath, RecordingController.playingPathState.value)
        RecordingController.stopPlayback()
        assertNull(RecordingController.playingPathState.value)

        // Deleting only the audio removes the WAV but keeps the segment row, whose state becomes
        // LOCAL_DELETED once the background write lands.
        assertTrue(RecordingController.deleteAudioKeepRecord(app, first.absolutePath))
        assertFalse(File(first.absolutePath).exists())
        waitUntil { runBlocking { db.audioSegmentDao().byRelativePath(first.fileName) }?.state == "LOCAL_DELETED" }

        // Full deletion of the other recording leaves the refreshed list empty.
        assertTrue(RecordingController.deleteRecording(app, second.absolutePath))
        assertTrue(RecordingController.recordingsState.value.isEmpty())
    }

    @Test
    fun autoCleanDeletesOnlyUploadedAudioPastRetentionWhenOn() {
        val old = record("old", 1_000_000L)
        val recent = record("recent", 2_000_000L)
        // 15 days at 86,400,000 ms per day.
        val fifteenDaysAgo = System.currentTimeMillis() - 15 * 86_400_000L
        runBlocking {
            for (item in listOf(old, recent)) {
                val segment = db.audioSegmentDao().byRelativePath(item.fileName)!!
                // Both segments are marked upload-verified at the same old time, so only the
                // finalized time set below separates them.
                repo.markUploadVerified(db.uploadJobDao().bySegment(segment.id)!!.id, segment.id, fifteenDaysAgo)
            }
            val oldRow = db.audioSegmentDao().byRelativePath(old.fileName)!!
            // Only the old row's finalized time is moved back 15 days; recent keeps the one its
            // writer stored.
            db.audioSegmentDao().update(oldRow.copy(finalizedAtUtcMs = fifteenDaysAgo))
        }
        RecordingController.refreshRecordings(app)
        // With auto-clean still off, a short pause gives any cleanup a chance to run, and the old
        // file must survive it.
        Thread.sleep(300)
        assertTrue(File(old.absolutePath).exists())

        Ui2Prefs.setAutoCleanAudio(app, true)
        RecordingController.refreshRecordings(app)
        // Turning the preference on makes the next refresh remove the old audio, leaving only
        // recent in the list.
        waitUntil { RecordingController.recordingsState.value.map { it.fileName } == listOf(recent.fileName) }
        assertFalse(File(old.absolutePath).exists())
        assertEquals("LOCAL_DELETED", runBlocking { db.audioSegmentDao().byRelativePath(old.fileName) }!!.state)
    }

    /** A sealed segment of espeak-ng speech with its row and upload job, as the service stores it. */
    private fun record(sessionId: String, startedAt: Long): LocalRecordingItem {
        val writer = LocalRecordingStore.createWriter(app, 16_000, VadKind.SILERO, startedAt)
        writer.writeFrames(listOf(PcmFrame(0, startedAt, 16_000, TestSpeech.samples)))
        val item = writer.finalizeSegment(startedAt + 4_000)!!.copy(sessionId = sessionId)
        runBlocking { repo.recordFinalizedSegment(item.toFinalizedMeta()!!) }
        return item
    }

    /**
     * Polls cond every 20 ms and idles the main looper between polls so posted work can finish; it
     * fails with "timed out" after 30 seconds.
     */
    private fun waitUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
    }
}
