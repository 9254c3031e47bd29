package com.lanvevel.enabler.storage

import android.content.Context
import kotlin.jvm.internal.Lambda

// A provider for the "installer" shared preferences
internal class InstallerPrefsProvider(private val context: Context) : Lambda<Any>(0), () -> Any {
    /**
     * Callers must cast the Any result; MODE_PRIVATE keeps the file private to this app.
     */
    override fun invoke(): Any = context.getSharedPreferences("installer", Context.MODE_PRIVATE)
}
