package app.export

import android.content.Context
import java.io.File

/**
 * Base of the file writers: writes the given items into [outFile].
 */
abstract class ExportFormat {

    /**
     * @param items The items to write; each writer names the type it takes.
     * @param title An optional document title.
     * @return The written file, or null when nothing was written.
     */
    abstract fun export(ctx: Context, outFile: File, items: List<*>, title: String? = null): File?
}
