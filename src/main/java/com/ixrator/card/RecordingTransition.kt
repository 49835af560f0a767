/*
 * The reducer's result: the next state and the effects to run.
 */
package com.ixrator.card

internal data class RecordingTransition(
    val state: RecordingMachineState,
    val effects: List<RecordingSideEffect>,
)
