package com.lanvevel.enabler.storage

import android.content.SharedPreferences
import kotlin.jvm.internal.Lambda

// A function object to set a value in the shared preferences; only String and Long values are written
internal class StorageSetEditor(
        private val value: Any?,
        private val key: String) : Lambda<Unit>(1), (SharedPreferences.Editor) -> Unit {

    override fun invoke(editor: SharedPreferences.Editor) {
        // A null value or any other type leaves the editor unchanged, and nothing is applied or
        // committed here.
        if(value is String) editor.putString(key, value)
        else if (value is Long) editor.putLong(key, value)
    }
}
