package com.miberen.mapapp

import android.content.Context
import formats.FormatWriter
import geo.Route
import java.io.File

/**
 * Writes stored items into files through a [FormatWriter].
 */
object FileExporter {

    /** Writes [routes] into [file]. */
    fun exportRoute(writer: FormatWriter, ctx: Context, file: File, routes: List<Route>) {
        writer.write(ctx, file, routes, emptyList(), emptyList())
    }
}
