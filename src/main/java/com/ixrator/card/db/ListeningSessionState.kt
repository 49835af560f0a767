/*
 * The three states a listening session can be in: active, ended or needing recovery.
 */
package com.ixrator.card.db

enum class ListeningSessionState {
    ACTIVE,
    ENDED,
    RECOVERY_NEEDED,
}
