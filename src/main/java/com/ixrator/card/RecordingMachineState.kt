/*
 * Immutable recording snapshot whose defaults are stopped, no detail text, not manual.
 */
package com.ixrator.card

internal data class RecordingMachineState(
    val status: RecordingStatus = RecordingStatus.STOPPED,
    val detailOverride: String? = null,
    val isManualRecording: Boolean = false
)
