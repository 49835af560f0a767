/*
 * Part of the stand-in for the app's server (see StandInServer.kt): what it knows. Records are JSON
 * objects in named tables (devices, recording sessions, segments with the vadIntervals and
 * speakerEmbeddings the app sent, uploads; other areas add their own tables), and audio bytes are
 * blobs. With a folder, tables are kept in state.json and blobs as files, so a restart keeps them;
 * without one everything stays in memory.
 */
package com.ixrator.card.stubs

import java.io.File
import java.io.RandomAccessFile
import org.json.JSONObject

class StandInState(private val folder: File?) {
    companion object {
        /** deviceId -> {deviceId, deviceName, appVersion, accessToken, pairedAt} */
        const val DEVICES = "devices"
        /** sessionId -> the session as the app sent it, plus ownerDeviceId, createdAt */
        const val SESSIONS = "sessions"
        /** segmentId -> the segment as the app sent it (vadIntervals, speakerEmbeddings too), plus sessionId, state, verifiedAt */
        const val SEGMENTS = "segments"
        /** uploadId -> {uploadId, segmentId, byteSize, sha256, chunkSize, state, nextOffset} */
        const val UPLOADS = "uploads"
    }

    private val tables = LinkedHashMap<String, LinkedHashMap<String, JSONObject>>()
    private val memoryBlobs = HashMap<String, ByteArray>()

    init {
        if (folder != null) {
            File(folder, "blobs").mkdirs()
            val saved = File(folder, "state.json")
            if (saved.isFile) {
                val root = JSONObject(saved.readText())
                for (name in root.keys()) {
                    val rows = root.getJSONObject(name)
                    val table = table(name)
                    for (id in rows.keys()) table[id] = rows.getJSONObject(id)
                }
            }
        }
    }

    /** The table [name] (created empty on first use), id -> record, in insertion order. */
    @Synchronized
    fun table(name: String): MutableMap<String, JSONObject> = tables.getOrPut(name) { LinkedHashMap() }

    /** The segments of [sessionId], by sequenceNo. */
    @Synchronized
    fun segmentsOf(sessionId: String): List<JSONObject> =
        table(SEGMENTS).values.filter { it.optString("sessionId") == sessionId }.sortedBy { it.optInt("sequenceNo") }

    /** The whole stored audio of a verified segment, or null. */
    @Synchronized
    fun audioOf(segmentId: String): ByteArray? = readBlob(audioKey(segmentId))

    fun audioKey(segmentId: String) = "audio-$segmentId"

    /** Writes to disk when the state has a folder; the server calls it after each changing request. */
    @Synchronized
    fun save() {
        if (folder == null) return
        val root = JSONObject()
        tables.forEach { (name, rows) ->
            val obj = JSONObject()
            rows.forEach { (id, row) -> obj.put(id, row) }
            root.put(name, obj)
        }
        val tmp = File(folder, "state.json.tmp")
        tmp.writeText(root.toString())
        tmp.renameTo(File(folder, "state.json"))
    }

    @Synchronized
    fun blobSize(key: String): Long =
        if (folder == null) memoryBlobs[key]?.size?.toLong() ?: 0L else blobFile(key).length()

    @Synchronized
    fun readBlob(key: String): ByteArray? =
        if (folder == null) memoryBlobs[key] else blobFile(key).takeIf { it.isFile }?.readBytes()

    /** Writes [bytes] at [offset] of blob [key], creating it. */
    @Synchronized
    fun writeBlob(key: String, offset: Long, bytes: ByteArray) {
        if (folder == null) {
            val old = memoryBlobs[key] ?: ByteArray(0)
            val out = old.copyOf(maxOf(old.size, (offset + bytes.size).toInt()))
            bytes.copyInto(out, offset.toInt())
            memoryBlobs[key] = out
        } else {
            RandomAccessFile(blobFile(key), "rw").use { it.seek(offset); it.write(bytes) }
        }
    }

    @Synchronized
    fun moveBlob(from: String, to: String) {
        if (folder == null) {
            memoryBlobs.remove(from)?.let { memoryBlobs[to] = it }
        } else {
            blobFile(to).delete()
            blobFile(from).renameTo(blobFile(to))
        }
    }

    @Synchronized
    fun deleteBlob(key: String) {
        if (folder == null) memoryBlobs.remove(key) else blobFile(key).delete()
    }

    private fun blobFile(key: String) = File(File(folder, "blobs"), key)
}
