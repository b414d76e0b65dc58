package com.miberen.mapapp

import android.content.Context
import com.miberen.mapapp.ExportShareHelper.ExportFormat
import java.io.File

/**
 * A store whose items can be written to a file.
 */
interface Exporter {
    /**
     * Writes the items with the given [ids] in [format] into a file in [toDir]. The file is named
     * [baseName] with the format's extension, or after the items when [baseName] is null.
     *
     * @return The written file, or null when nothing was written.
     */
    fun export(ctx: Context, format: ExportFormat, toDir: File, baseName: String?, ids: LongArray): File?
}
