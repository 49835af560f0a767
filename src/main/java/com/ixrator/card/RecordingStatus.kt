/*
 * These are the lifecycle statuses that the recording state machine moves between.
 */
package com.ixrator.card

enum class RecordingStatus { STOPPED, STARTING, LISTENING, PAUSED, PREEMPTED, AWAITING_MIC_RECOVERY, SLEEPING, ERROR }
