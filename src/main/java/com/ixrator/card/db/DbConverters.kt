/*
 * Room type converters that turn five enum types into their name strings and back, so enums can be
 * stored as text columns. Each pair round-trips any known constant unchanged. Room picks the
 * converter to use from its parameter and return types.
 */
package com.ixrator.card.db

import androidx.room.TypeConverter

/** TypeConverters map enum-as-String columns to typed enum values and back.
 *  Unknown names map to null. */
class DbConverters {
    @TypeConverter fun listeningStateToString(value: ListeningSessionState?): String? = value?.name
    /**
     * runCatching absorbs the IllegalArgumentException that valueOf throws for a name matching no
     * constant, such as a renamed state. Reading such a row then yields null instead of failing.
     */
    @TypeConverter fun stringToListeningState(name: String?): ListeningSessionState? = name?.let { runCatching { ListeningSessionState.valueOf(it) }.getOrNull() }

    @TypeConverter fun recordingStateToString(value: RecordingSessionState?): String? = value?.name
    @TypeConverter fun stringToRecordingState(name: String?): RecordingSessionState? = name?.let { runCatching { RecordingSessionState.valueOf(it) }.getOrNull() }

    @TypeConverter fun segmentStateToString(value: SegmentState?): String? = value?.name
    @TypeConverter fun stringToSegmentState(name: String?): SegmentState? = name?.let { runCatching { SegmentState.valueOf(it) }.getOrNull() }

    @TypeConverter fun codecToString(value: AudioCodec?): String? = value?.name
    @TypeConverter fun stringToCodec(name: String?): AudioCodec? = name?.let { runCatching { AudioCodec.valueOf(it) }.getOrNull() }

    @TypeConverter fun severityToString(value: EventSeverity?): String? = value?.name
    @TypeConverter fun stringToSeverity(name: String?): EventSeverity? = name?.let { runCatching { EventSeverity.valueOf(it) }.getOrNull() }
}
