/*
 * Builds a plain-text report and shows it as the message of a ConfirmDialogFragment. The report
 * lists the static boolean fields of ReleaseConfig, read by reflection, then the target market. It
 * ends with each FEATURE_ constant of FeatureManager and whether the manager from
 * IntentTargetResolver reports that feature for the activity.
 */
package com.miberen.mapapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.dialog.ConfirmDialogFragment
import app.coords.DialogHelper
import app.coords.LogUtil

/**
 * Simple helper listing the release constants, the target market and the feature states.
 */
object DebugInfoReporter {

    /**
     * Show debug output in dialog window
     *
     * @param act The acting [AppCompatActivity].
     */
    fun showDebugInfo(act: AppCompatActivity) {
        val fragment = ConfirmDialogFragment()
        val sb = StringBuilder()

        sb.append("ReleaseConstants:\n")
        for (f in ReleaseConfig::class.java.declaredFields) {
            try {
                // Only fields of primitive boolean type are listed, and getBoolean(null) reads
                // them as statics. An access failure is logged so the other fields still appear.
                if ("boolean" == f.type.name) {
                    sb.append(f.name).append(":\t").append(f.getBoolean(null)).append("\n")
                }
            } catch (e: IllegalAccessException) {
                LogUtil.logException(e)
            }
        }

        sb.append("Target Market: ").append(
            when (ReleaseConfig.targetMarket()) {
                TargetMarket.AMAZON -> "AMAZON"
                TargetMarket.GOOGLE -> "Google"
            }
        ).append("\n\n")

        sb.append("FeatureManager:\n")
        val fm: FeatureManager = IntentTargetResolver[act].getFeatureManager(act.application)
        for (f in FeatureManager::class.java.declaredFields) {
            try {
                val fName = f.name
                if (fName.startsWith("FEATURE_")) {
                    // The field's int value serves as the feature id for hasFeature. Any
                    // exception, such as from a non-int field, is logged and that field is left
                    // out.
                    sb.append(fName).append(": ").append(fm.hasFeature(act, f.getInt(null))).append("\n")
                }
            } catch (e: Exception) {
                LogUtil.logException(e)
            }
        }
        sb.append("\n")

        fragment.arguments = Bundle().apply {
            putString("msg", sb.toString())
        }
        DialogHelper.showDialogFragment(act, fragment)
    }
}
