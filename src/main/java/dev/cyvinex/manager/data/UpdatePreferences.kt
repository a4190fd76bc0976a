/*
 * Stores, per app id, the highest version code already notified in private shared preferences, so
 * each update is announced only once.
 */
package dev.cyvinex.manager.data

import android.content.Context

class UpdatePreferences(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun hasNotified(appId: String, versionCode: Int): Boolean =
        prefs.getInt(key(appId), -1) >= versionCode

    fun markNotified(appId: String, versionCode: Int) {
        val current = prefs.getInt(key(appId), -1)
        if (versionCode > current) prefs.edit().putInt(key(appId), versionCode).apply()
    }

    private fun key(appId: String) = "notified_$appId"

    companion object {
        private const val PREFS = "tt_manager_updates"
    }
}
