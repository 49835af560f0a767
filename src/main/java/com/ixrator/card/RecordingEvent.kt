/*
 * Closed set of inputs for recording: start, stop, pause and resume requests, manual recording,
 * sleep-window changes, microphone and error reports carrying a detail string, permission denial
 * and service lifecycle; being sealed, a when over it can be exhaustive without else.
 */
package com.ixrator.card

internal sealed interface RecordingEvent {
    data object StartRequested : RecordingEvent
    data object StopRequested : RecordingEvent
    data object PauseRequested : RecordingEvent
    data object ResumeRequested : RecordingEvent
    data object ManualRecordingStarted : RecordingEvent
    data object ManualRecordingStopped : RecordingEvent
    data object SleepWindowEntered : RecordingEvent
    data object SleepWindowExited : RecordingEvent
    data class MicrophoneYielded(val detail: String) : RecordingEvent
    data class RecoverableError(val detail: String) : RecordingEvent
    data class MicrophonePreempted(val detail: String) : RecordingEvent
    data object PermissionDenied : RecordingEvent
    data object ServiceStarted : RecordingEvent
    data object ServiceDestroyed : RecordingEvent
}
