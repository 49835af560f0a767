/*
 * Three severity levels for events, stored by name through the converters.
 */
package com.ixrator.card.db

enum class EventSeverity { INFO, WARN, ERROR }
