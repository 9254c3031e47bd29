/*
 * Typed reads and writes over the installer preferences. Each write opens its own editor and
 * applies it without waiting for the disk.
 */
package com.lanvevel.enabler.storage

import android.content.Context
import android.content.SharedPreferences

// The app's settings in the "installer" shared preferences.
class AppStorage(context: Context) {
    private val preferences = InstallerPrefsProvider(context).invoke() as SharedPreferences

    fun getChannel(): String? = preferences.getString("channel", null)

    /**
     * A missing key reads as 0, so an unset lastCheckTimeMs gives 0.
     */
    fun getLong(key: String): Long = preferences.getLong(key, 0L)

    fun getLastCheckTimeMs(): Long = getLong("lastCheckTimeMs")

    fun putLong(key: String, value: Long) = put(key, value)

    /**
     * A null value goes through StorageSetEditor like any other value, so its handling depends on
     * that class.
     */
    fun put(key: String, value: Any?) {
        val editor = preferences.edit()
        StorageSetEditor(value, key).invoke(editor)
        editor.apply()
    }
}
