/*
 * A pure reducer for the recording lifecycle: it maps the current state and one event to a new
 * state plus the side effects the caller must run, such as starting or stopping the foreground
 * service or refreshing the notification. It keeps no state of its own, so the caller must store
 * each returned state and pass it into the next call. Events that don't apply to the current
 * status return it unchanged with no effects.
 */
package com.ixrator.card

internal object RecordingStateMachine {
    fun reduce(current: RecordingMachineState, event: RecordingEvent): RecordingTransition = when (event) {
        RecordingEvent.StartRequested -> when (current.status) {
            // Only an inactive status can start. The copy keeps isManualRecording and clears
            // detailOverride. A repeat start while STARTING, LISTENING or PAUSED is a no-op, so
            // the service isn't asked to start twice.
            RecordingStatus.STOPPED, RecordingStatus.ERROR, RecordingStatus.PREEMPTED, RecordingStatus.AWAITING_MIC_RECOVERY, RecordingStatus.SLEEPING -> RecordingTransition(current.copy(status = RecordingStatus.STARTING, detailOverride = null), listOf(RecordingSideEffect.StartForegroundService))
            RecordingStatus.STARTING, RecordingStatus.LISTENING, RecordingStatus.PAUSED -> RecordingTransition(current, emptyList())
        }
        // This applies from any status and emits no effect, so the notification isn't refreshed
        // for this error.
        RecordingEvent.PermissionDenied -> RecordingTransition(RecordingMachineState(RecordingStatus.ERROR, "没有麦克风权限，无法启动监听。"), emptyList())
        RecordingEvent.ServiceStarted -> when (current.status) {
            // SLEEPING is left out so a service start inside the sleep window doesn't resume
            // listening. PAUSED is included, so a restart ends a pause.
            RecordingStatus.STOPPED, RecordingStatus.ERROR, RecordingStatus.PREEMPTED, RecordingStatus.AWAITING_MIC_RECOVERY, RecordingStatus.STARTING, RecordingStatus.PAUSED -> RecordingTransition(RecordingMachineState(RecordingStatus.LISTENING), listOf(RecordingSideEffect.UpdateNotification))
            RecordingStatus.SLEEPING, RecordingStatus.LISTENING -> RecordingTransition(current, emptyList())
        }
        RecordingEvent.PauseRequested -> when (current.status) {
            RecordingStatus.LISTENING -> RecordingTransition(RecordingMachineState(RecordingStatus.PAUSED, isManualRecording = false), listOf(RecordingSideEffect.UpdateNotification))
            else -> RecordingTransition(current, emptyList())
        }
        RecordingEvent.ResumeRequested -> when (current.status) {
            RecordingStatus.PAUSED -> RecordingTransition(RecordingMachineState(RecordingStatus.LISTENING, isManualRecording = false), listOf(RecordingSideEffect.UpdateNotification))
            else -> RecordingTransition(current, emptyList())
        }
        // Both events share one path. A second stop while STOPPED emits nothing, so
        // StopForegroundService is sent only once per stop.
        RecordingEvent.StopRequested, RecordingEvent.ServiceDestroyed -> when (current.status) {
            RecordingStatus.STOPPED -> RecordingTransition(current, emptyList())
            else -> RecordingTransition(RecordingMachineState(RecordingStatus.STOPPED, isManualRecording = false), listOf(RecordingSideEffect.StopForegroundService))
        }
        is RecordingEvent.MicrophonePreempted -> RecordingTransition(RecordingMachineState(RecordingStatus.PREEMPTED, event.detail, false), listOf(RecordingSideEffect.UpdateNotification))
        is RecordingEvent.MicrophoneYielded -> RecordingTransition(RecordingMachineState(RecordingStatus.AWAITING_MIC_RECOVERY, event.detail, false), listOf(RecordingSideEffect.UpdateNotification))
        is RecordingEvent.RecoverableError -> RecordingTransition(RecordingMachineState(RecordingStatus.ERROR, event.detail, false), listOf(RecordingSideEffect.UpdateNotification))
        // Only SLEEPING and LISTENING accept a manual start. For example, SLEEPING becomes
        // LISTENING with isManualRecording true, which wakes the recorder early.
        RecordingEvent.ManualRecordingStarted -> when (current.status) {
            RecordingStatus.SLEEPING -> RecordingTransition(RecordingMachineState(RecordingStatus.LISTENING, isManualRecording = true), listOf(RecordingSideEffect.UpdateNotification))
            RecordingStatus.LISTENING -> RecordingTransition(current.copy(isManualRecording = true), listOf(RecordingSideEffect.UpdateNotification))
            else -> RecordingTransition(current, emptyList())
        }
        // This applies in every status, so even a stray stop clears the flag and refreshes the
        // notification.
        RecordingEvent.ManualRecordingStopped -> RecordingTransition(current.copy(isManualRecording = false), listOf(RecordingSideEffect.UpdateNotification))
        RecordingEvent.SleepWindowEntered -> when (current.status) {
            // A sleep window that opens while STARTING is ignored, so the start isn't cut short.
            RecordingStatus.STOPPED, RecordingStatus.ERROR, RecordingStatus.PREEMPTED, RecordingStatus.STARTING -> RecordingTransition(current, emptyList())
            RecordingStatus.AWAITING_MIC_RECOVERY, RecordingStatus.LISTENING, RecordingStatus.PAUSED -> RecordingTransition(RecordingMachineState(RecordingStatus.SLEEPING, isManualRecording = false), listOf(RecordingSideEffect.UpdateNotification))
            RecordingStatus.SLEEPING -> RecordingTransition(current, emptyList())
        }
        RecordingEvent.SleepWindowExited -> when (current.status) {
            // This moves to STARTING but emits only UpdateNotification, not
            // StartForegroundService. A later ServiceStarted then moves STARTING to LISTENING.
            RecordingStatus.SLEEPING -> RecordingTransition(RecordingMachineState(RecordingStatus.STARTING), listOf(RecordingSideEffect.UpdateNotification))
            else -> RecordingTransition(current, emptyList())
        }
    }
}
