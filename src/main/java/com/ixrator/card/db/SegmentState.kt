/*
 * Fixed set of states a segment can be in.
 */
package com.ixrator.card.db

enum class SegmentState {
    DRAFT,
    WRITING,
    FINALIZING,
    FINALIZED,
    QUARANTINED,
    MISSING,
    CORRUPTED,
    LOCAL_DELETED,
}
