/*
 * A screen snapshot pairing the status and text with flags for which controls are enabled.
 */
package com.ixrator.card

data class RecordingUiState(val status: RecordingStatus, val title: String, val detail: String, val canStart: Boolean, val canPause: Boolean, val canResume: Boolean, val canStop: Boolean, val isManualRecording: Boolean = false, val canStartManual: Boolean = false, val canStopManual: Boolean = false)
