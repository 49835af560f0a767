/*
 * Local retention choice with two values: the default, or keeping data locally.
 */
package com.ixrator.card.db

enum class LocalRetention {
    DEFAULT,
    KEEP_LOCAL,
}
