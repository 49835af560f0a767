/*
 * Reads and writes UI settings in one private SharedPreferences file through the application
 * context. These are a playback speed clamped to 0.5–3.0, a sentence-highlight flag that defaults
 * to true, and per-session titles stored under a key prefix. Writes use apply, so they are queued
 * rather than written synchronously.
 */
package com.ixrator.card

import android.content.Context
import android.content.SharedPreferences

/**
 * Small persisted UI preferences.
 */
object PlaybackPrefs {
    private const val PREFS = "vmc_ui_prefs"
    private const val KEY_DEFAULT_SPEED = "default_speed"
    private const val KEY_HIGHLIGHT = "sentence_highlight"
    private const val TITLE_PREFIX = "session_title_"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The speed is clamped on read as well, so a stored 4.0 reads back as 3.0, and a missing key
     * reads as 1.0.
     */
    fun defaultSpeed(context: Context): Float =
        prefs(context).getFloat(KEY_DEFAULT_SPEED, 1f).coerceIn(0.5f, 3.0f)

    fun setDefaultSpeed(context: Context, speed: Float) {
        prefs(context).edit().putFloat(KEY_DEFAULT_SPEED, speed.coerceIn(0.5f, 3.0f)).apply()
    }

    fun sentenceHighlight(context: Context): Boolean =
        prefs(context).getBoolean(KEY_HIGHLIGHT, true)

    fun setSentenceHighlight(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY_HIGHLIGHT, on).apply()
    }

    /**
     * Session "abc" maps to key "session_title_abc". A title saved blank, trimmed to "", reads
     * back as null.
     */
    fun sessionTitle(context: Context, sessionId: String): String? =
        prefs(context).getString(TITLE_PREFIX + sessionId, null)?.takeIf { it.isNotBlank() }

    fun setSessionTitle(context: Context, sessionId: String, title: String) {
        prefs(context).edit().putString(TITLE_PREFIX + sessionId, title.trim()).apply()
    }
}
