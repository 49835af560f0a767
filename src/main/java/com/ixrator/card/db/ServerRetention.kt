/*
 * Two server retention choices: DEFAULT or KEEP_LONG_TERM.
 */
package com.ixrator.card.db

enum class ServerRetention {
    DEFAULT,
    KEEP_LONG_TERM,
}
