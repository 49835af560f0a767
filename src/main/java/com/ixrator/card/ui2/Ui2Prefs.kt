/*
 * Reads and writes ui2 settings in one private SharedPreferences file. Each getter supplies its
 * own default when the key is absent. Each setter writes with apply(), which updates the in-memory
 * values at once, so a read in the same process sees the new value while the disk write finishes
 * in the background.
 */
package com.ixrator.card.ui2

import android.content.Context
import android.content.SharedPreferences

/** ui2 偏好设置，存于独立的 SharedPreferences。 */
object Ui2Prefs {
    private const val PREFS = "vmc_ui2_prefs"
    private const val KEY_AUTO_UPLOAD = "auto_upload"
    private const val KEY_AUTO_TRANSCRIBE = "auto_transcribe"
    private const val KEY_MODEL = "transcribe_model"
    private const val KEY_AUTO_ORGANIZE = "auto_organize"
    private const val KEY_ORGANIZE_CONTEXT = "organize_context"
    private const val KEY_KEEP_REVISIONS = "keep_revisions"
    private const val KEY_AUTO_CLEAN = "auto_clean_audio"
    private const val KEY_SEGMENT_MINUTES = "segment_minutes"

    /**
     * Going through applicationContext means a Context from any caller resolves to the same
     * app-wide preferences file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun autoUpload(context: Context): Boolean = prefs(context).getBoolean(KEY_AUTO_UPLOAD, true)
    fun setAutoUpload(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTO_UPLOAD, value).apply()
    }

    fun autoTranscribe(context: Context): Boolean = prefs(context).getBoolean(KEY_AUTO_TRANSCRIBE, true)
    fun setAutoTranscribe(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTO_TRANSCRIBE, value).apply()
    }

    /**
     * getString is nullable at the API level, so the default is repeated after the elvis operator.
     */
    fun transcribeModel(context: Context): String = prefs(context).getString(KEY_MODEL, "Qwen-Audio") ?: "Qwen-Audio"
    fun setTranscribeModel(context: Context, model: String) {
        prefs(context).edit().putString(KEY_MODEL, model).apply()
    }

    /**
     * Defaults to false, unlike auto upload and auto transcribe, which default to true.
     */
    fun autoOrganize(context: Context): Boolean = prefs(context).getBoolean(KEY_AUTO_ORGANIZE, false)
    fun setAutoOrganize(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTO_ORGANIZE, value).apply()
    }

    fun organizeContext(context: Context): String = prefs(context).getString(KEY_ORGANIZE_CONTEXT, "today") ?: "today"
    fun setOrganizeContext(context: Context, value: String) {
        prefs(context).edit().putString(KEY_ORGANIZE_CONTEXT, value).apply()
    }

    fun keepRevisions(context: Context): Boolean = prefs(context).getBoolean(KEY_KEEP_REVISIONS, true)
    fun setKeepRevisions(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_KEEP_REVISIONS, value).apply()
    }

    /**
     * Also off by default, so audio is kept unless the user turns this on.
     */
    fun autoCleanAudio(context: Context): Boolean = prefs(context).getBoolean(KEY_AUTO_CLEAN, false)
    fun setAutoCleanAudio(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTO_CLEAN, value).apply()
    }

    /** 分段时长（分钟），保存时限定在 5–120。 */
    fun segmentMinutes(context: Context): Int = prefs(context).getInt(KEY_SEGMENT_MINUTES, 30)
    /**
     * Clamps only on write: 3 is stored as 5 and 200 as 120, while the getter returns the stored
     * value as is, or 30 when nothing is stored.
     */
    fun setSegmentMinutes(context: Context, minutes: Int) {
        prefs(context).edit().putInt(KEY_SEGMENT_MINUTES, minutes.coerceIn(5, 120)).apply()
    }
}
