package com.ixrator.card.upload

import android.content.Context

/**
 * Keeps the pairing token, device ID and device name in one private SharedPreferences file. Each
 * getter returns null when its key is unset, and isPaired checks only the token.
 */
object TokenStore {
    private const val PREFS = "vmc_upload_token"
    private const val KEY_TOKEN = "access_token"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_DEVICE_NAME = "device_name"

    /**
     * apply writes to disk in the background, but it updates the in-memory values at once, so
     * reads right after see them.
     */
    fun save(context: Context, token: String, deviceId: String, deviceName: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_TOKEN, token)
            .putString(KEY_DEVICE_ID, deviceId)
            .putString(KEY_DEVICE_NAME, deviceName).apply()
    }
    fun token(context: Context): String? = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, null)
    fun deviceId(context: Context): String? = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_DEVICE_ID, null)
    fun deviceName(context: Context): String? = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_DEVICE_NAME, null)
    fun clear(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    /**
     * Removes only the token, so isPaired turns false while the device ID and name remain.
     */
    fun clearTokenOnly(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_TOKEN).apply()
    }
    /**
     * An empty token counts as unpaired, the same as a missing one.
     */
    fun isPaired(context: Context): Boolean = !token(context).isNullOrEmpty()
}
