/*
 * Fixed set of lifecycle states for a recording session.
 */
package com.ixrator.card.db

enum class RecordingSessionState {
    ACTIVE,
    FINALIZING,
    READY,
    INTERRUPTED,
    FAILED_RECOVERABLE,
    FAILED_FATAL,
    DELETED,
}
