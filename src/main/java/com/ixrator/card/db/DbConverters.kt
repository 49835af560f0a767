package com.ixrator.card.db

import androidx.room.TypeConverter

/** TypeConverters map enum-as-String columns to typed enum values and back.
 *  Unknown names map to null. */
class DbConverters {
    /**
     * Stores the name, not the ordinal, so reordering constants keeps stored values valid.
     */
    @TypeConverter fun listeningStateToString(v: ListeningSessionState?): String? = v?.name
    /**
     * runCatching turns the IllegalArgumentException from valueOf on an unknown name into null, so
     * a row with a stale name still loads.
     */
    @TypeConverter fun stringToListeningState(v: String?): ListeningSessionState? = v?.let { runCatching { ListeningSessionState.valueOf(it) }.getOrNull() }

    @TypeConverter fun recordingStateToString(v: RecordingSessionState?): String? = v?.name
    @TypeConverter fun stringToRecordingState(v: String?): RecordingSessionState? = v?.let { runCatching { RecordingSessionState.valueOf(it) }.getOrNull() }

    @TypeConverter fun segmentStateToString(v: SegmentState?): String? = v?.name
    @TypeConverter fun stringToSegmentState(v: String?): SegmentState? = v?.let { runCatching { SegmentState.valueOf(it) }.getOrNull() }

    @TypeConverter fun codecToString(v: AudioCodec?): String? = v?.name
    @TypeConverter fun stringToCodec(v: String?): AudioCodec? = v?.let { runCatching { AudioCodec.valueOf(it) }.getOrNull() }

    @TypeConverter fun severityToString(v: EventSeverity?): String? = v?.name
    @TypeConverter fun stringToSeverity(v: String?): EventSeverity? = v?.let { runCatching { EventSeverity.valueOf(it) }.getOrNull() }
}
