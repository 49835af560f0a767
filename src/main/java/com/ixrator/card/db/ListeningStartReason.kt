/*
 * Reasons recorded for starting a listening session; only a user action is defined.
 */
package com.ixrator.card.db

enum class ListeningStartReason {
    USER_ACTION,
}
