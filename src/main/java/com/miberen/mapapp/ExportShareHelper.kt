package com.miberen.mapapp

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import app.coords.CoordFormat
import app.coords.ErrorMessages
import app.coords.FileUtils
import app.coords.LogUtil
import app.coords.MimeTypeHelper
import app.coords.TimeFormatter
import com.miberen.mapapp.model.MapItem
import com.miberen.mapapp.StringIds
import java.util.Locale

object ExportShareHelper {

    enum class ExportFormat {
        GPX,
        KML,
        KMZ,
        TCX,
        TEXT,
        CSV,
        JSON,
        MIBEREN_SYNC_JSON,
        MIBEREN_WAYPOINT,
        PDF
    }

    /**
     * Make sure the given [fileName] has the ending.
     */
    fun withExtension(fileName: String, format: ExportFormat): String {
        val fnExt = FileUtils.fileExtension(fileName)
        val extWithDot = extensionOf(format)
        // Example: "track.kml" with GPX becomes "track.gpx", "track" becomes "track.gpx", and
        // "track.gpx" is kept as it is.
        return if (null != fnExt) {
            if (extWithDot == ".$fnExt") {
                fileName
            } else {
                // Cuts the old extension and the dot before it.
                fileName.substring(0, fileName.length - fnExt.length - 1) + extWithDot
            }
        } else {
            fileName + extWithDot
        }
    }

    /**
     * Returns a link to Google maps for a [Location].
     */
    fun geoLink(loc: Location): String {
        return "https://maps.google.com/maps?q=${CoordFormat.formatCoordinate(loc.latitude)},${CoordFormat.formatCoordinate(loc.longitude)}"
    }

    /**
     * Creates a file name for export file.
     *
     * @param singular the name in singular form, e.g. "route", "category"
     * @param plural the name in plural form, e.g. "routes", "categories"
     * @param items the items to export
     */
    fun itemsName(
        singular: String,
        plural: String,
        items: List<MapItem>
    ): String {
        // One item uses its own name. Several give e.g. "3_routes_<timestamp>".
        val baseName = when (val size = items.size) {
            1 -> items[0].name

            else -> "${size}_${plural}_${TimeFormatter.formatTimestamp()}"
        }

        // A blank single name falls back to "<singular>_<timestamp>".
        return if (baseName.isBlank()) "${singular}_${TimeFormatter.formatTimestamp()}"
        else FileUtils.toProperFileName(baseName)
    }

    /**
     * Creates a file name for export file.
     *
     * @param format the [ExportFormat]
     * @param singular the name in singular form, e.g. "route", "category"
     * @param plural the name in plural form, e.g. "routes", "categories"
     * @param items the items to export
     */
    fun buildFileName(
        format: ExportFormat,
        singular: String,
        plural: String,
        items: List<MapItem>
    ): String {

        val ext = extensionOf(format)

        // Empty input never reaches itemsName, which would otherwise build "0_<plural>_...".
        return if (items.isEmpty()) {
            "Empty$ext"
        } else {
            val baseName = itemsName(singular, plural, items)
            // Avoids a doubled extension when the item name already ends with it.
            if (!baseName.endsWith(ext)) "$baseName$ext" else baseName
        }
    }

    fun extensionOf(format: ExportFormat): String = when (format) {
        ExportFormat.GPX -> ".gpx"
        ExportFormat.KML -> ".kml"
        ExportFormat.KMZ -> ".kmz"
        ExportFormat.TCX -> ".tcx"
        ExportFormat.TEXT -> ".txt"
        ExportFormat.CSV -> ".csv"
        ExportFormat.MIBEREN_SYNC_JSON -> ".atlsyncjson"
        ExportFormat.MIBEREN_WAYPOINT -> ".atlwpz"
        ExportFormat.JSON -> ".json"
        ExportFormat.PDF -> ".pdf"
        else -> throw IllegalArgumentException("unknown format!")
    }

    /**
     * Guesses the [ExportFormat] from the file name extension of the given [uri].
     */
    fun formatFromUri(ctx: Context, uri: Uri?): ExportFormat? {

        if (null == uri) return null

        return try {
            // Content URIs have no usable path, so the display name comes from the resolver. Other
            // schemes use the URI path.
            val fName = if ("content" == uri.scheme) {
                val cursor = ctx.contentResolver.query(uri, null, null, null, null)
                cursor?.use { c ->
                    var result: String? = null
                    if (c.moveToFirst()) {
                        val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (idx != -1) result = c.getString(idx)
                    }
                    result
                }
            } else {
                uri.path
            }

            // Only these extensions are recognized (a waypoint list .atlwp as JSON, as
            // TrackFileExporter reads it). Anything else, a missing name or any thrown exception
            // gives null.
            when (FileUtils.fileExtension(fName)?.lowercase(Locale.ROOT)) {
                "gpx" -> ExportFormat.GPX
                "kml" -> ExportFormat.KML
                "kmz" -> ExportFormat.KMZ
                "tcx" -> ExportFormat.TCX
                "csv" -> ExportFormat.CSV
                "atlwpz" -> ExportFormat.MIBEREN_WAYPOINT
                "atlwp", "json" -> ExportFormat.JSON
                else -> null
            }
        } catch (e: Exception) {
            LogUtil.logException(e)
            null
        }
    }

    fun formatLabel(ctx: Context, format: ExportFormat): String = when (format) {
        ExportFormat.GPX -> "GPX"
        ExportFormat.KML -> "KML"
        ExportFormat.KMZ -> "KMZ"
        ExportFormat.TCX -> "TCX"
        // TEXT is the only label taken from the app's string resources.
        ExportFormat.TEXT -> ctx.getString(StringIds.text)
        ExportFormat.CSV -> "CSV"
        ExportFormat.MIBEREN_SYNC_JSON -> "MIBEREN Sync JSON"
        ExportFormat.MIBEREN_WAYPOINT -> "MIBEREN Waypoint"
        ExportFormat.JSON -> "JSON"
        ExportFormat.PDF -> "PDF"
        else -> throw IllegalArgumentException("unknown format!")
    }

    /**
     * Determines if an app is installed on the device that can view a file from then given [uri].
     *
     * @param ctx a [Context]
     * @param uri the [Uri]
     */
    fun canViewFile(ctx: Context, uri: Uri): Boolean {
        // From API 24 on this always reports false without querying the package manager.
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            return false
        }

        val i = Intent(Intent.ACTION_VIEW)
        i.setDataAndType(uri, "file/*")
        val resolveInfo = i.resolveActivityInfo(ctx.packageManager, 0)
        return null != resolveInfo
    }

    /**
     * Checks if the given path can be shared from this app.
     * @param ctx A [Context]
     * @param fPath The full absolute path to the file to share.
     */
    fun canShareFile(ctx: Context, fPath: String): Boolean {
        // A path with no known mime type is reported as not shareable.
        val ctp = MimeTypeHelper.mimeTypeOf(fPath) ?: return false
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = ctp
        val resolveInfo = shareIntent.resolveActivityInfo(ctx.packageManager, 0)
        return null != resolveInfo
    }

    /**
     * Open the given [uri] with all installed apps that can handle it.
     *
     * @param ctx A [Context]
     * @param uri The [uri] to the file
     */
    fun openFile(ctx: Context, uri: Uri) {
        val i = Intent(Intent.ACTION_VIEW)
        i.setDataAndType(uri, "file/*")
        // NEW_TASK allows starting from a non-Activity context. The grant lets the viewer read the
        // URI.
        i.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
        try {
            // When no app handles the file, the user sees a toast instead of a crash.
            ctx.startActivity(i)
        } catch (e: ActivityNotFoundException) {
            val toastTxt = ErrorMessages.describeException(e)
            Toast.makeText(ctx, toastTxt, Toast.LENGTH_LONG)
                .show()
            LogUtil.logException(e)
        }
    }

    /**
     * Open the share dialog and send the given [text] to the selected app.
     */
    fun shareText(ctx: Context, chooserTitle: String, subject: String, text: String) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        shareIntent.putExtra(Intent.EXTRA_TEXT, text)
        shareIntent.type = "text/plain"

        ctx.startActivity(Intent.createChooser(shareIntent, chooserTitle))
    }

    /**
     * Open the share dialog and send the given [uri] to the selected app.
     */
    fun shareFile(ctx: Context, uri: Uri, chooserTitle: String) {
        val mimeType = MimeTypeHelper.mimeTypeOf(ctx, uri)
        shareFileWithText(ctx, uri, chooserTitle, null, null, mimeType)
    }

    /**
     * Open the share dialog and send the given [uri] to the selected app.
     *
     * @param ctx a Context
     * @param uri the [Uri]
     * @param chooserTitle the title of the chooser
     * @param subject If an [subject] is defines and the receiving app is e.g. a mail client, this will be a subject line.
     * @param text Optional text to send alongside the actual [uri]
     * @param mimeType the mime type
     */
    fun shareFileWithText(
        ctx: Context,
        uri: Uri,
        chooserTitle: String?,
        subject: String?,
        text: String?,
        mimeType: String?
    ) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        shareIntent.type = mimeType
        if (null != subject) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        }
        if (null != text) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, text)
        }

        // Sets the data and the same mime type together; the data is also passed as EXTRA_STREAM.
        shareIntent.setDataAndType(uri, mimeType)
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
        try {
            with(Intent.createChooser(shareIntent, chooserTitle)) {
                // The grant is added to the chooser intent as well, so the read permission reaches
                // the selected app.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                ctx.startActivity(this)
            }
        } catch (e: ActivityNotFoundException) {
            val toastTxt = ErrorMessages.describeException(e)
            Toast.makeText(ctx, toastTxt, Toast.LENGTH_SHORT)
                .show()
            LogUtil.logException(e)
        }
    }
}
