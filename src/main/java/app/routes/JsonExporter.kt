/*
 * Export picks a path by format: JSON builds the route JSON for all ids and writes it indented by
 * two spaces into a file under toDir, while KML is handed on to RouteRepository's own export. Any
 * other format throws. The lookup for names happens only when no baseName is given.
 */
package app.routes

import android.content.Context
import com.miberen.mapapp.ExportShareHelper
import com.miberen.mapapp.ExportShareHelper.ExportFormat
import com.miberen.mapapp.Exporter
import com.miberen.mapapp.ResourceIdsF
import com.miberen.mapapp.SingletonHolder
import com.miberen.mapapp.model.MapItem
import java.io.File
import res.CommonStrings

/**
 * Exports stored routes as the app's route JSON ([RouteRepository.toJson]) or as KML.
 */
class JsonExporter private constructor(ctx: Context) : Exporter {

    private val context: Context = ctx.applicationContext

    /** The stored routes with the given [ids]. */
    fun getRoutes(ids: LongArray): List<MapItem> = RouteRepository.getInstance(context).getRoutesByIds(ids) ?: emptyList()

    override fun export(ctx: Context, format: ExportFormat, toDir: File, baseName: String?, ids: LongArray): File? {
        val repo = RouteRepository.getInstance(ctx)
        return when (format) {
            ExportFormat.JSON -> {
                // A null from toJson ends the export with no file written and null returned.
                val json = repo.toJson(*ids) ?: return null
                // Without baseName the file name is built from the two labels and the routes found
                // for ids; unknown ids yield an empty list, not a failure.
                val name = baseName ?: ExportShareHelper.itemsName(ctx.getString(ResourceIdsF.jsonLabel), ctx.getString(ResourceIdsF.jsonItemName), getRoutes(ids))
                val file = File(toDir, ExportShareHelper.withExtension(name, format))
                file.writeText(json.toString(2))
                file
            }
            // The same arguments go straight to RouteRepository.export, so this class adds nothing
            // to KML output.
            ExportFormat.KML -> repo.export(ctx, format, toDir, baseName, ids)
            else -> throw IllegalArgumentException(ctx.getString(CommonStrings.unsupported_format))
        }
    }

    companion object : SingletonHolder<JsonExporter, Context>(::JsonExporter)
}
