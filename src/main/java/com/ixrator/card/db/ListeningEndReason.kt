/*
 * Enumerates the three ways a listening session can end.
 */
package com.ixrator.card.db

enum class ListeningEndReason { USER_STOP, SERVICE_DESTROYED, FATAL_ERROR }
