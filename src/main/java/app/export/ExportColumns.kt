/*
 * Defines which columns the CSV exporters write, in the order they write them, and the header
 * title for each.
 */
package app.export

import android.content.Context
import res.CommonStrings

internal object ExportColumns {

    val allColumns = arrayOf(Column.Name, Column.Description, Column.Latitude, Column.Longitude, Column.Altitude, Column.Time, Column.IconId, Column.UTM)
    /**
     * The CSV track exporter fills only these four kinds; other kinds listed here would give empty
     * cells.
     */
    val trackColumns = arrayOf(Column.Latitude, Column.Longitude, Column.Altitude, Column.Time)

    /**
     * Titles come from string resources, except IconId and UTM, which stay the same fixed text in
     * every language.
     */
    fun columnTitle(ctx: Context, param: Column): String {
        return when (param) {
            Column.Name -> ctx.getString(CommonStrings.name)
            Column.Description -> ctx.getString(CommonStrings.description)
            Column.Latitude -> ctx.getString(CommonStrings.latitude)
            Column.Longitude -> ctx.getString(CommonStrings.longitude)
            Column.Altitude -> ctx.getString(CommonStrings.altitude)
            Column.Time -> ctx.getString(CommonStrings.time)
            Column.IconId -> "IconId"
            Column.UTM -> "UTM"
        }
    }

    enum class Column {
        Name,
        Description,
        Latitude,
        Longitude,
        Altitude,
        Time,
        IconId,
        UTM
    }
}
