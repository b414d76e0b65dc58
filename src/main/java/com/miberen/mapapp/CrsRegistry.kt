package com.miberen.mapapp

import android.content.Context
import org.osgeo.proj4j.CRSFactory
import org.osgeo.proj4j.CoordinateTransform
import org.osgeo.proj4j.CoordinateTransformFactory
import org.osgeo.proj4j.ProjCoordinate
import res.CommonStrings

/**
 * Coordinate reference systems by EPSG code, from the EPSG list that proj4j serves (its resource
 * nad/epsg: a "# datum / name" title line, e.g. "# CH1903+ / LV95", above each "<code> +proj=…"
 * line). One instance per app, from [IntentTargetResolver.getCrsRegistry].
 */
class CrsRegistry {

    private val crsFactory = CRSFactory()

    private val transformFactory = CoordinateTransformFactory()

    private val wgs84 = crsFactory.createFromName("EPSG:4326")

    private val transforms = HashMap<Int, CoordinateTransform>()

    private val source = ProjCoordinate()

    private val target = ProjCoordinate()

    /** The title line of each code of the list. */
    private val titles: Map<Int, String> by lazy {
        val map = HashMap<Int, String>()
        var title: String? = null
        CRSFactory::class.java.getResourceAsStream("/nad/epsg")?.bufferedReader()?.useLines { lines ->
            lines.forEach { line ->
                if (line.startsWith("#")) {
                    title = line.substring(1).trim()
                } else if (line.startsWith("<")) {
                    line.substring(1, line.indexOf('>')).toIntOrNull()?.let { code -> title?.let { map[code] = it } }
                }
            }
        }
        map
    }

    /** Whether proj4j can transform into the system of [epsg]. */
    fun isSupported(epsg: Int): Boolean = try {
        transformTo(epsg)
        true
    } catch (e: Exception) {
        false
    }

    /** The system's name: "LV95" for 2056; a geographic system's whole title, e.g. "WGS 84". */
    fun getCrsName(epsg: Int): String? = titles[epsg]?.substringAfter(" / ")

    /** The datum of a projected system: "CH1903+" for 2056. */
    fun getCrsDatum(epsg: Int): String? = titles[epsg]?.takeIf { " / " in it }?.substringBefore(" / ")

    /** The area of use of the system; the served EPSG list names none, so this is null. */
    @Suppress("UNUSED_PARAMETER")
    fun getCrsArea(epsg: Int): String? = null

    /** The title and code, e.g. "CH1903+ / LV95 (EPSG:2056)"; null for a code not in the list. */
    fun getCrsLabel(ctx: Context, epsg: Int): String? =
        titles[epsg]?.let { ctx.getString(CommonStrings.crsLabel, it, epsg) }

    /**
     * Projects a WGS84 position into the system of [epsg]: [out] gets the northing (y) at 0 and
     * the easting (x) at 1.
     *
     * @throws org.osgeo.proj4j.Proj4jException for a code proj4j does not know.
     */
    @Synchronized
    fun transform(epsg: Int, lat: Double, lon: Double, out: DoubleArray) {
        source.x = lon
        source.y = lat
        transformTo(epsg).transform(source, target)
        out[0] = target.y
        out[1] = target.x
    }

    @Synchronized
    private fun transformTo(epsg: Int): CoordinateTransform = transforms.getOrPut(epsg) {
        transformFactory.createTransform(wgs84, crsFactory.createFromName("EPSG:$epsg"))
    }

    companion object {
        /** The one registry of the process. */
        val instance by lazy { CrsRegistry() }
    }
}
