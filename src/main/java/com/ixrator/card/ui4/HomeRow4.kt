package com.ixrator.card.ui4

/**
 * onClick is a lambda, so equality between rows depends on lambda identity.
 */
private data class HomeRow4(
    val key: String,
    val title: String,
    val sub: String,
    val time: String,
    val state: String,
    val startedAtMillis: Long,
    val onClick: () -> Unit
)
