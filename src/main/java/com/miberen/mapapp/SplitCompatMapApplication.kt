/*
 * Installs SplitCompat right after the base context is attached, so on-demand feature modules can
 * be used in this application process.
 */
package com.miberen.mapapp

import android.content.Context
import com.google.android.play.core.splitcompat.SplitCompat

/**
 * Application implementation that initializes the SplitCompat library.
 */
open class SplitCompatMapApplication : BaseMapApplication() {

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        SplitCompat.install(this)
    }
}
