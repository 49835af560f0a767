package com.ixrator.card.upload

import android.content.Context

/**
 * Client configuration for the upload server. The base URL has a default
 * and a runtime override persisted in shared preferences.
 */
object UploadConfig {
    const val DEFAULT_BASE_URL = "https://upload.server.example"
    const val APP_VERSION = "0.11.18"

    private const val PREFS = "vmc_upload_config"
    private const val KEY_BASE_URL = "base_url"

    fun baseUrl(context: Context): String {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_BASE_URL, DEFAULT_BASE_URL) ?: DEFAULT_BASE_URL
    }

    fun setBaseUrl(context: Context, url: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_BASE_URL, url.trimEnd('/')).apply()
    }
}
