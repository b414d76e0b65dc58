/*
 * Holds the export settings a dialog fills in (type, item ids, cached files, format, storage mode)
 * and runs the export those settings describe. export picks one of two paths. Each path does its
 * file work on Dispatchers.IO and collects the outcome in an ExportResult. Back on the main
 * thread, it shows a result dialog, shares a file or text, or shows a toast. findExporter and
 * loadCachedFiles turn exportType into the data source, and getSupportedFormats, getSummary and
 * getExportLabel read the same fields to describe the choice. The fields are read inside the
 * coroutines, so changing them after export is called can still affect a running export.
 */
package app.dialog

import com.miberen.mapapp.StringIds
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import app.coords.DialogHelper
import app.coords.ErrorMessages
import app.coords.LogUtil
import app.coords.TiledMapLayerFactory
import app.routes.JsonExporter
import app.routes.KmlExporter
import app.routes.RouteRepository
import app.routes.TrackFileExporter
import app.routes.TrackManager
import com.miberen.mapapp.CacheDirProvider
import com.miberen.mapapp.Exporter
import com.miberen.mapapp.ExportShareHelper
import com.miberen.mapapp.ExportShareHelper.ExportFormat
import com.miberen.mapapp.MessageFormatter
import com.miberen.mapapp.ResourceIdsF
import com.miberen.mapapp.model.MapItem
import res.CommonStrings
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Export settings and the export run. The export is either written to app storage (and, on
 * Android Q and newer, copied into the public Downloads collection) or written and shared.
 */
class ExportViewModel : ViewModel() {

    /** Kind of items exported: 0 cached files, 2 tracks, 3 routes, 10 JSON items, 11 KML items. */
    var exportType: Int = 0

    /** Ids of the items to export. */
    var trackIds: LongArray? = null

    /** When true, the export is written to app storage instead of being shared. */
    var scopedStorage: Boolean = false

    /** Files exported for type 0; when empty, the files are looked up by [trackIds]. */
    val cachedFiles: ArrayList<File> = ArrayList()

    /** Currently selected format. Defaults to GPX. */
    var format: ExportFormat = ExportFormat.GPX

    /**
     * scopedStorage alone decides the path, so the same type and format either end in a result
     * dialog or in a share sheet.
     */
    fun export(activity: FragmentActivity, exportName: String) {
        if (scopedStorage) {
            exportToAppStorage(activity, exportName)
        } else {
            exportAndShare(activity, exportName)
        }
    }

    /**
     * Writes the export file into the directory of the current export type and, on Android Q and
     * newer, copies it into the public Downloads collection. The result is shown in an
     * [ExportResultDialog]; a failure is shown as a toast.
     */
    private fun exportToAppStorage(activity: FragmentActivity, exportName: String) {
        val ctx = activity.applicationContext
        // The directory is chosen before the coroutine starts; types 0 and 11 and any unknown type
        // share the general export directory.
        val destDir = when (exportType) {
            10 -> CacheDirProvider.getJsonDir(ctx)
            3 -> CacheDirProvider.getRouteDir(ctx)
            2 -> CacheDirProvider.getTrackDir(ctx)
            else -> CacheDirProvider.getExportDir(ctx)
        }
        // The block is bound to the activity's lifecycle scope, so it only runs while the activity
        // is resumed and is dropped if the activity is destroyed.
        activity.lifecycleScope.launchWhenResumed {
            // Every early return hands back an empty ExportResult, and none of the branches below
            // match an empty one, so a missing list, missing ids or missing exporter ends the
            // export with no message at all.
            val result = withContext(Dispatchers.IO) {
                val r = ExportResult()
                if (exportType == 0) {
                    val files = loadCachedFiles(ctx) ?: return@withContext r
                    if (files.isEmpty()) return@withContext r
                    try {
                        val file = TrackFileExporter.getInstance(ctx).exportFile(
                            ctx, format, destDir, exportName, files
                        )
                        // MediaStore.Downloads exists only from Android Q. If the copy throws,
                        // r.file stays unset and the catch records the error even though the file
                        // was already written.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            r.uri = insertDownload(ctx, file)
                        }
                        r.file = file
                    } catch (e: Exception) {
                        LogUtil.logException(e)
                        r.error = e
                    }
                } else {
                    // Type 0 is handled above, so a null here means an unknown type, such as 1.
                    val exporter = findExporter(ctx, exportType) ?: return@withContext r
                    try {
                        val ids = trackIds ?: return@withContext r
                        // An exporter returning null is treated like an empty selection and shows
                        // nothing.
                        val file = exporter.export(ctx, format, destDir, exportName, ids)
                            ?: return@withContext r
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            r.uri = insertDownload(ctx, file)
                        }
                        r.file = file
                    } catch (e: Exception) {
                        LogUtil.logException(e)
                        r.error = e
                    }
                }
                r
            }

            val uri = result.uri
            val file = result.file
            // The download URI is checked first, so the public copy wins whenever it was made. The
            // plain file is only reached before Android Q or when the MediaStore insert returned
            // null. r.file is assigned last inside the try, so a result never carries both a file
            // and an error.
            when {
                uri != null -> {
                    val dlg = ExportResultDialog()
                    val args = android.os.Bundle().apply {
                        // Along with the download URI, the dialog gets the local path so both
                        // copies can be referred to.
                        putParcelable("furi", uri)
                        if (file != null) putString("cPath", file.absolutePath)
                    }
                    dlg.arguments = args
                    DialogHelper.showDialogFragment(activity, dlg)
                }
                file != null -> {
                    // No download URI: the dialog gets the file's own URI.
                    val dlg = ExportResultDialog()
                    val args = android.os.Bundle().apply {
                        putParcelable("furi", Uri.fromFile(file))
                    }
                    dlg.arguments = args
                    DialogHelper.showDialogFragment(activity, dlg)
                }
                result.error != null -> {
                    showError(ctx, result.error!!)
                }
            }
        }
    }

    /** Share path: writes a file (or, for cached files, optionally a text body) and shares it. */
    private fun exportAndShare(activity: Activity, exportName: String) {
        // The share path writes into the map layer cache directory rather than the per-type
        // directories used by exportToAppStorage.
        val storageDir = TiledMapLayerFactory.cacheDir(activity)
        // Types other than cached files need an exporter; without one nothing is exported.
        val typeExporter = if (exportType == 0) null else findExporter(activity, exportType) ?: return
        // This scope belongs to neither the activity nor the view model, so the export and share
        // still run after the screen closes, holding the activity reference until they finish.
        CoroutineScope(Dispatchers.Main).launch {
            val result = withContext(Dispatchers.IO) {
                val r = ExportResult()
                // A single try covers both branches, so any exporter exception becomes r.error and
                // ends as a toast.
                try {
                if (typeExporter == null) {
                    val files = loadCachedFiles(activity) ?: return@withContext r
                    if (files.isEmpty()) return@withContext r
                    val exporter = TrackFileExporter.getInstance(activity)
                    when (format) {
                        // TEXT yields a text body instead of a file; getSupportedFormats offers it
                        // only for type 0 outside scoped storage, the only branch that handles it.
                        ExportFormat.TEXT -> r.message = TrackFileExporter.exportText(activity, files)
                        else -> r.file = exporter.exportFile(
                            activity,
                            format,
                            storageDir,
                            exportName,
                            files
                        )
                    }
                } else {
                    val ids = trackIds ?: return@withContext r
                    r.file = typeExporter.export(activity, format, storageDir, exportName, ids)
                }
                } catch (e: Exception) {
                    LogUtil.logException(e)
                    r.error = e
                }
                r
            }
            val file = result.file
            val message = result.message
            val error = result.error
            when {
                // A file takes precedence over a text body, and an error is shown only when
                // neither was produced.
                file != null -> {
                    val s = file.name
                    // The trimmed file name is used as the share description, so "a.gpx" is shared
                    // as "a.gpx"; only a blank name falls back to the cached-files label or the
                    // export label.
                    val nameOrDescription = if (!s.isBlank()) {
                        s.trim()
                    } else if (typeExporter == null) {
                        activity.getString(CommonStrings.cachedFilesLabel)
                    } else {
                        getExportLabel(activity)
                    }
                    TiledMapLayerFactory.shareFile(activity, file, null, nameOrDescription)
                }

                message != null -> {
                    // The subject is assembled from the app name, ": " and the export title
                    // string, and the text body goes in as the shared content.
                    ExportShareHelper.shareText(
                        activity,
                        "",
                        MessageFormatter.format(
                            activity.getString(StringIds.appName),
                            ": ",
                            MessageFormatter.getString(
                                activity,
                                ResourceIdsF.exportTitle
                            )
                        ),
                        message
                    )
                }

                error != null -> showError(activity, error)
            }
        }
    }

    /**
     * Insert the generated [file] into the public Downloads collection and copy bytes across.
     * Marks the row IS_PENDING during the copy.
     */
    private fun insertDownload(ctx: Context, file: File): Uri? {
        // The row goes to the primary external volume under Download/<app name>, so every export
        // lands in one app-named subfolder.
        val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val relativePath = "${Environment.DIRECTORY_DOWNLOADS}/${ctx.getString(StringIds.appName)}"
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, file.name)
            put(MediaStore.Downloads.RELATIVE_PATH, relativePath)
            // IS_PENDING set to 1 keeps the row hidden from other apps until the bytes are in
            // place.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val resolver = ctx.contentResolver
        // A failed insert returns null, and the caller then falls back to the file's own URI.
        val uri = resolver.insert(collection, values) ?: return null
        // The whole file is read into memory with readBytes and written in one call.
        resolver.openFileDescriptor(uri, "w").use { pfd ->
            ParcelFileDescriptor.AutoCloseOutputStream(pfd).write(file.readBytes())
        }
        // Clearing the values before reuse makes the update change only IS_PENDING, which
        // publishes the finished file.
        values.clear()
        values.put(MediaStore.Downloads.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
        return uri
    }

    /**
     * Type 0 has no exporter here; both export paths treat it separately before calling this.
     */
    private fun findExporter(ctx: Context, type: Int): Exporter? = when (type) {
        2 -> TrackManager.getInstance(ctx)
        3 -> RouteRepository.getInstance(ctx)
        10 -> JsonExporter.getInstance(ctx)
        11 -> KmlExporter.getInstance(ctx)
        else -> null
    }

    /**
     * An explicit file list wins. Otherwise trackIds, possibly null, is passed on to listFiles to
     * resolve the files.
     */
    private fun loadCachedFiles(ctx: Context): List<File>? = if (cachedFiles.isNotEmpty()) {
        cachedFiles
    } else {
        TrackFileExporter.getInstance(ctx).listFiles(trackIds)
    }

    private fun showError(ctx: Context, e: Exception) {
        // The message comes from ErrorMessages.describeException, not from the raw exception text.
        Toast.makeText(ctx, ErrorMessages.describeException(e), Toast.LENGTH_SHORT).show()
    }

    /** Formats available for the current export type. */
    fun getSupportedFormats(): List<ExportFormat> = when (exportType) {
        // The app-storage path writes only files, so the TEXT option is added only when sharing.
        0 ->
            if (scopedStorage) TrackFileExporter.supportedFormats()
            else TrackFileExporter.supportedFormats() + ExportFormat.TEXT
        // the formats TrackManager.export writes
        2 -> listOf(ExportFormat.GPX, ExportFormat.KML, ExportFormat.KMZ, ExportFormat.TCX, ExportFormat.CSV)
        // Routes offer only the three map formats.
        3 -> listOf(ExportFormat.GPX, ExportFormat.KML, ExportFormat.KMZ)
        // JSON items can also be exported as KML.
        10 -> listOf(ExportFormat.JSON, ExportFormat.KML)
        // Type 11 offers KML as its single format.
        11 -> listOf(ExportFormat.KML)
        else -> emptyList()
    }

    /** Summary text of the items to export. */
    fun getSummary(ctx: Context): String = when (exportType) {
        // Each file becomes a MapItem with id -1 and its file name, so the summary can list names
        // without real item ids.
        0 -> {
            val files = loadCachedFiles(ctx) ?: return ctx.getString(CommonStrings.noItems)
            ExportShareHelper.itemsName(
                ctx.getString(CommonStrings.cachedFilesLabel),
                ctx.getString(ResourceIdsF.cachedFilesItemName),
                files.map { MapItem(-1, it.name, true) }
            )
        }
        // A null trackIds or a null track list both fall through the elvis to the no-items text.
        2 -> trackIds?.let {
            val tracks = TrackManager.getInstance(ctx).getTracks(it)
            if (tracks != null) {
                ExportShareHelper.itemsName(
                    ctx.getString(CommonStrings.tracksLabel),
                    ctx.getString(ResourceIdsF.tracksItemName),
                    tracks
                )
            } else null
        } ?: ctx.getString(CommonStrings.noItems)
        3 -> trackIds?.let {
            val routes = RouteRepository.getInstance(ctx).getRoutesByIds(it)
            if (routes != null) {
                ExportShareHelper.itemsName(
                    ctx.getString(CommonStrings.routesLabel),
                    ctx.getString(ResourceIdsF.routesItemName),
                    routes
                )
            } else null
        } ?: ctx.getString(CommonStrings.noItems)
        // Unlike types 2 and 3, the JSON routes are passed on without a null check.
        10 -> trackIds?.let {
            val routes = JsonExporter.getInstance(ctx).getRoutes(it)
            ExportShareHelper.itemsName(
                ctx.getString(ResourceIdsF.jsonLabel),
                ctx.getString(ResourceIdsF.jsonItemName),
                routes
            )
        } ?: ctx.getString(CommonStrings.noItems)
        11 -> trackIds?.let {
            // The ids are looked up as a list, and the single matching route, if any, is wrapped
            // in a one-element list for the summary.
            val route = KmlExporter.getInstance(ctx).findRoute(it.toList())
            route?.let { r ->
                ExportShareHelper.itemsName(
                    ctx.getString(ResourceIdsF.kmlLabel),
                    ctx.getString(ResourceIdsF.kmlItemName),
                    listOf(r)
                )
            }
        } ?: ctx.getString(CommonStrings.noItems)
        else -> ctx.getString(CommonStrings.noItems)
    }

    /** Label naming the export action for the current export type. */
    fun getExportLabel(ctx: Context): String {
        // Unknown types get the generic items label rather than failing.
        val typeRes = when (exportType) {
            0 -> CommonStrings.cachedFilesLabel
            2 -> CommonStrings.tracksLabel
            3 -> CommonStrings.routesLabel
            10 -> ResourceIdsF.jsonLabel
            11 -> ResourceIdsF.kmlLabel
            else -> ResourceIdsF.itemsLabel
        }
        val what = ctx.getString(typeRes)
        // The type label is inserted into a mode-specific format string, so the same type reads as
        // "export to storage" or "export and share" depending on scopedStorage.
        return if (scopedStorage) {
            ctx.getString(ResourceIdsF.exportToStorageLabel, what)
        } else {
            ctx.getString(ResourceIdsF.exportAndShareLabel, what)
        }
    }

    /** Result of an export run: the written file, its download URI, a text body or the error. */
    private class ExportResult(
        var file: File? = null,
    ) {
        /**
         * Set only on Android Q and newer, when the Downloads copy succeeded.
         */
        var uri: Uri? = null
        /**
         * Set only by the TEXT branch of the share path.
         */
        var message: String? = null
        /**
         * Filled by the catch blocks; shown as a toast only when no file, URI or text body was
         * produced.
         */
        var error: Exception? = null
    }
}
