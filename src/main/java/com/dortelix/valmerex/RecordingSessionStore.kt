/*
 * Both methods go through the application context, so any Context reaches the same file.
 * markActive writes asynchronously via apply, and isActive returns false when nothing has been
 * stored.
 */
package com.dortelix.valmerex

import android.content.Context

/**
 * Persists whether a recording session is active in shared preferences.
 */
object RecordingSessionStore {
    private const val PREFS_NAME = "valmerex_recording_session"
    private const val KEY_ACTIVE = "active"

    fun markActive(context: Context, active: Boolean) {
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ACTIVE, active)
            .apply()
    }

    fun isActive(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_ACTIVE, false)
}
