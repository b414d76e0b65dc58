package com.miberen.mapapp

import android.content.Context

/** The app's name and version as the package manager gives them. */
object AppInfo {
    fun appName(ctx: Context): String = ctx.applicationInfo.loadLabel(ctx.packageManager).toString()

    fun appVersion(ctx: Context): String =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
}
