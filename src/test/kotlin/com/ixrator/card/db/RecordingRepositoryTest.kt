/*
 * Exercises the recording repository on the app's database. It covers a sealed segment's upload
 * job through its states and failed jobs reset for retry. It also covers the recovery scan over
 * the recordings folder and opening a schema 6 file through the migration. Each test gets the
 * database singleton in setUp, then closes it and clears the singleton in tearDown, so the next
 * test opens it afresh. sealedMeta, writeWav and closeDatabase are internal, so other test
 * packages build segments and reset the database the same way.
 */
package com.ixrator.card.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordingRepositoryTest {
    private lateinit var context: Context
    private lateinit var dir: File
    private lateinit var db: IxraTorDatabase
    private lateinit var repo: RecordingRepository

    @Before
    fun setUp() {
        context = ApplicationProvider.getApplicationContext()
        dir = File(context.filesDir, "recordings").apply { mkdirs() }
        db = IxraTorDatabase.get(context)
        // The repository resolves each row's relativePath against this folder.
        repo = RecordingRepository(context, db, dir)
    }

    @After
    fun tearDown() = closeDatabase(db)

    @Test
    fun sealedSegmentGoesThroughPendingProgressAndVerified() = runBlocking {
        val segmentId = repo.recordFinalizedSegment(sealedMeta(dir, "s1", 0))
        // Recording a finalized segment queues one READY upload job carrying the session, the path
        // and the SHA-256 of the file on disk.
        val row = repo.pendingUploadRows(5).single()
        assertEquals(segmentId, row.segmentId)
        assertEquals(RecordingRepository.defaultSha256(File(dir, row.relativePath)), row.sha256)
        assertEquals("s1", row.sessionId)
        assertEquals(1, repo.uploadCounts()["READY"])

        // An UPLOADING job stays pending and keeps its offset, 4096 here, so a resumed upload
        // starts from there.
        repo.markUploadProgress(row.jobId, "UPLOADING", null, null, null, null, 1, "u1", 4096)
        assertEquals(1, repo.uploadCounts()["UPLOADING"])
        assertEquals(0, repo.uploadCounts()["READY"])
        assertEquals(4096L, repo.pendingUploadRows(5).single().nextOffsetBytes)

        // A retry that is not due yet is left for a later run.
        repo.markUploadProgress(row.jobId, "RETRY_WAIT", 503, "E", "m", System.currentTimeMillis() + 60_000, 2, null, 4096)
        assertEquals(1, repo.uploadCounts()["RETRY_WAIT"])
        // The retry is due one minute from now, so pendingUploadRows leaves it out while
        // RETRY_WAIT counts it.
        assertTrue(repo.pendingUploadRows(5).isEmpty())

        // Verifying moves the job out of RETRY_WAIT, and the verified job is not pending.
        repo.markUploadVerified(row.jobId, segmentId, System.currentTimeMillis())
        val counts = repo.uploadCounts()
        assertEquals(1, counts["VERIFIED"])
        assertEquals(0, counts["RETRY_WAIT"])
        assertTrue(repo.pendingUploadRows(5).isEmpty())

        // An existing file of schema 6 (no speaker_embedding yet) opens through the migration with its rows.
        closeDatabase(db)
        // The singleton is closed first so the file can be edited directly. Dropping the table and
        // setting the user version to 6 makes the next get migrate from 6, giving an empty
        // speaker_embedding table and keeping the verified job.
        SQLiteDatabase.openDatabase(context.getDatabasePath(IxraTorDatabase.DB_NAME).path, null, SQLiteDatabase.OPEN_READWRITE)
            .use { it.execSQL("DROP TABLE speaker_embedding"); it.version = 6 }
        db = IxraTorDatabase.get(context)
        assertEquals(0, db.speakerEmbeddingDao().countAll())
        assertEquals(1, RecordingRepository(context, db, dir).uploadCounts()["VERIFIED"])
    }

    @Test
    fun failedJobsComeBackForRetry() = runBlocking {
        repo.recordFinalizedSegment(sealedMeta(dir, "s2", 0))
        repo.recordFinalizedSegment(sealedMeta(dir, "s2", 1))
        repo.pendingUploadRows(5).forEach {
            // With no retry time, FAILED_MANUAL_ACTION jobs drop out of the pending list until
            // they are reset.
            repo.markUploadProgress(it.jobId, "FAILED_MANUAL_ACTION", 401, "AUTH", "m", null, 1, null, 0)
        }
        assertEquals(2, repo.uploadCounts()["FAILED_MANUAL_ACTION"])
        assertTrue(repo.pendingUploadRows(5).isEmpty())

        repo.resetAllFailedForRetry()
        assertEquals(2, repo.uploadCounts()["READY"])
        // The reset jobs come back ordered by sequence number.
        assertEquals(listOf(0, 1), repo.pendingUploadRows(5).map { it.sequenceNo })
    }

    @Test
    fun recoveryScanImportsQuarantinesAndMarksMissing() = runBlocking {
        // Three cases for the scan: a recorded segment whose file is then deleted, a WAV on disk
        // with no row, and a .partial file.
        repo.recordFinalizedSegment(sealedMeta(dir, "s3", 0))
        val gone = repo.listSegments().single()
        File(dir, gone.relativePath).delete()
        // The file is 44 header bytes plus 32000 bytes of samples, which is one second at 16 kHz,
        // 16-bit, mono. The scan takes the start time from the number in the name, as asserted
        // below.
        val stray = File(dir, "1700000000000_auto.wav").apply { writeBytes(ByteArray(44 + 32_000)) }
        File(dir, "cut.partial").writeBytes(ByteArray(100))

        val report = RecoveryScanner(context, repo, dir).scan()
        assertEquals(RecoveryScanner.Report(importedWav = 1, quarantinedPartial = 1, markedMissing = 1), report)

        val rows = repo.listSegments().associateBy { it.relativePath }
        assertEquals("MISSING", rows.getValue(gone.relativePath).state)
        val legacy = rows.getValue(stray.name)
        assertEquals("FINALIZED", legacy.state)
        assertEquals(1000L, legacy.durationMs)
        assertEquals(1_700_000_000_000L, legacy.startedAtUtcMs)
        assertEquals(RecordingRepository.defaultSha256(stray), legacy.sha256)
        // The imported WAV gets its own session, left in READY.
        assertEquals("READY", db.recordingSessionDao().get(legacy.recordingSessionId)!!.state)
        // The partial file is renamed with .corrupt appended and recorded as CORRUPTED.
        assertEquals("CORRUPTED", rows.getValue("cut.partial.corrupt").state)
        assertTrue(File(dir, "cut.partial.corrupt").isFile)
        // The imported WAV is also queued for upload.
        assertTrue(repo.pendingUploadRows(5).any { it.segmentId == legacy.id })

        // A second scan finds nothing new.
        assertEquals(RecoveryScanner.Report(0, 0, 0), RecoveryScanner(context, repo, dir).scan())
    }
}

/** A WAV of one second written in [dir] and the metadata the recording service hands over. */
internal fun sealedMeta(dir: File, sessionId: String, index: Int, pcm: ShortArray = ShortArray(16_000)): FinalizedSegmentMeta {
    val file = File(dir, "${sessionId}_$index.wav")
    writeWav(file, pcm)
    // Times step 1000 ms per index, and the end adds pcm.size / 16 ms at 16 samples per ms, so
    // 16000 samples end 1000 ms after the start. sizeBytes is read after writing: 44 + 2 bytes per
    // sample.
    return FinalizedSegmentMeta(
        sessionId = sessionId, segmentIndex = index, mode = RecordingMode.AUTO,
        startedAtUtcMs = 1_000L * index, startedElapsedNs = 0L, endedAtUtcMs = 1_000L * index + pcm.size / 16,
        endedElapsedNs = 0L, firstFrameIndex = 0L, lastFrameIndex = pcm.size.toLong(), sampleRateHz = 16_000,
        vadKind = "silero", relativePath = file.name, sizeBytes = file.length(),
    )
}

internal fun writeWav(file: File, pcm: ShortArray) {
    // 44 header bytes plus two bytes per sample, little-endian as WAV requires.
    val data = java.nio.ByteBuffer.allocate(44 + pcm.size * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
    // The header describes 16-bit mono PCM at 16 kHz. The RIFF size is 36 plus the data size, and
    // the 16-byte fmt chunk holds format 1, one channel, byte rate 32000, block align 2 and 16
    // bits. The data chunk size follows.
    data.put("RIFF".toByteArray()).putInt(36 + pcm.size * 2).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(pcm.size * 2)
    pcm.forEach { data.putShort(it) }
    file.writeBytes(data.array())
}

/** The app's database is a process-wide singleton; each test starts from a new file. */
internal fun closeDatabase(db: IxraTorDatabase) {
    db.close()
    // Sets the static instance field to null by reflection, so the next get opens the database
    // again instead of returning the closed one.
    IxraTorDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}
