package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.miberen.mapapp.model.BBox84
import res.CommonStrings
import util.CoordConverter
import app.coords.CoordFormat
import app.coords.ErrorMessages
import app.coords.MgrsConverter
import app.coords.UtmConverter
import java.text.DecimalFormat
import kotlin.math.abs

object CoordFormatter {
    /**
     * Get the preferred coord-format from the default preferences.
     */
    fun fromDefaultPrefs(ctx: Context): CoordinateFormatter {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        // fromPrefs reads the same keys with the same defaults; the elvis gives the default when
        // the stored value is null.
        val prefValFormat = prefs.getString("pref_def_coord_format", "pref_def_coords_latlon") ?: "pref_def_coords_latlon"
        val prefRefSystem = prefs.getString("pref_def_coord_ref", "epsg:4326") ?: "epsg:4326"

        return create(ctx, prefValFormat, prefRefSystem)
    }


    /**
     * Get the default coord-format on base of the available preferences.
     */
    fun fromPrefs(ctx: Context, prefs: SharedPreferences): CoordinateFormatter {
        val prefValFormat = prefs.getString("pref_def_coord_format", "pref_def_coords_latlon") ?: "pref_def_coords_latlon"
        val prefRefSystem = prefs.getString("pref_def_coord_ref", "epsg:4326") ?: "epsg:4326"
        return create(ctx, prefValFormat, prefRefSystem)
    }

    /**
     * Create the coord-format for the given format and reference system preference values.
     */
    fun create(ctx: Context, prefValFormat: String, prefRefSystem: String): CoordinateFormatter {
        // UTM, NZTM and MGRS are chosen from the format alone and ignore the reference system.
        // Lat-lon styles need a supported EPSG code; an unknown format with a supported code, or
        // any unsupported code, gives FallbackCoordFormat.
        @Suppress("KotlinConstantConditions")
        return if (prefValFormat == "pref_def_coords_utm") {
            UtmFormat()
        } else if (prefValFormat == "pref_def_coords_nztm") {
            NztmFormat(ctx)
        } else if (prefValFormat == "pref_def_coords_mgrs") {
            MgrsFormat()
        } else if (IntentTargetResolver.get(ctx).getCrsRegistry(ctx).isSupported(CacheDirProvider.epsgCodeOf(prefRefSystem))) {
            when (prefValFormat) {
                "pref_def_coords_latlon" -> DegreeDecimalFormat(ctx, prefRefSystem)
                "pref_def_coords_latlon.dm" -> DegMinFormat(ctx, prefRefSystem)
                "pref_def_coords_latlon.dms" -> DegMinSecFormat(ctx, prefRefSystem)
                else -> FallbackCoordFormat(ctx, prefRefSystem)
            }
        } else {
            FallbackCoordFormat(ctx, prefRefSystem)
        }
    }

    abstract class AbstractCoordFormat(ctx: Context, val epsgCode: Int) :
        BaseCoordinateFormatter() {

        protected var easting: Double = 0.0
            private set

        protected var northing: Double = 0.0
            private set

        /**
         * Codes -1 and 4326 skip the transform, so convertToProjected copies the converted input
         * through unchanged.
         */
        private val isProjected: Boolean = epsgCode != -1 && epsgCode != 4326

        private var projectedBuffer: DoubleArray = DoubleArray(2)

        val appContext: Context = ctx.applicationContext

        var projection: CrsRegistry? = null
            private set

        /**
         * Set in this class's init, but a subclass init runs afterwards and may overwrite it, as
         * FallbackCoordFormat does.
         */
        var labelText: String

        protected constructor(ctx: Context, prefRefSystem: String) : this(
            ctx,
            CacheDirProvider.epsgCodeOf(prefRefSystem)
        )

        override fun getLabel(ctx: Context) = labelText

        init {
            // The label joins name, datum and area: all three give "name/datum (area)", datum
            // alone gives "datum", and none gives an empty label.
            labelText = if (isProjected) {
                projection = IntentTargetResolver.get(ctx).getCrsRegistry(ctx)
                projectedBuffer = DoubleArray(2)

                val stringSb = StringBuilder()

                projection?.let { crsRegistry ->
                    var appendedBraces = false
                    crsRegistry.getCrsName(epsgCode)?.let { name ->
                        stringSb.append(name)
                    }

                    crsRegistry.getCrsDatum(epsgCode)?.let { datum ->
                        if (stringSb.isNotEmpty()) stringSb.append("/")
                        stringSb.append(datum)
                    }

                    // Braces are added only when name or datum came first, so an area on its own
                    // is written bare.
                    crsRegistry.getCrsArea(epsgCode)?.let { area ->
                        if (stringSb.isNotEmpty()) {
                            stringSb.append(" (")
                            appendedBraces = true
                        }
                        stringSb.append(area)
                        if (appendedBraces) stringSb.append(")")
                    }
                }
                stringSb.toString()
            } else {
                "WGS84"
            }
        }

        /**
         * Trigger the transformation to set the easting and Northing values.
         */
        protected fun convertToProjected(lat: Double, lon: Double) {
            // The transform gets northing before easting and returns them in the same order, so
            // [0] is stored as northing and [1] as easting. Subclasses must call this before
            // reading either field.
            val easting = CoordFormat.toEasting(lon)
            val northing = CoordFormat.toNorthing(lat)
            if (isProjected) {
                projection!!.transform(epsgCode, northing, easting, projectedBuffer)
                this.northing = projectedBuffer[0]
                this.easting = projectedBuffer[1]
            } else {
                this.northing = northing
                this.easting = easting
            }
        }
    }

    class FallbackCoordFormat(ctx: Context, epsgCode: Int) :
        AbstractCoordFormat(ctx, epsgCode) {

        private val decimalFormat: DecimalFormat = DecimalFormat("##0.##")

        constructor(ctx: Context, prefRefSystem: String) : this(
            ctx,
            CacheDirProvider.epsgCodeOf(prefRefSystem)
        )

        init {
            // A non-projected code leaves projection null, so the unknown-label string is used. It
            // is also used when the registry returns no label.
            labelText = projection?.getCrsLabel(ctx, epsgCode) ?: ctx.getString(CommonStrings.unknownLabel)
        }

        override fun getLabel(ctx: Context): String = labelText

        /**
         * Any exception from the conversion or transform is returned as descriptive text rather
         * than thrown. Values print with at most two decimals, e.g. 5412345.678 gives
         * "5412345.68".
         */
        override fun formatCoords(lat: Double, lon: Double, sep: String): String {
            return try {
                convertToProjected(lat, lon)
                StringBuilder()
                    .append(decimalFormat.format(northing))
                    .append(sep)
                    .append(decimalFormat.format(easting))
                    .toString()
            } catch (e: Exception) {
                ErrorMessages.describeException(e)
            }
        }
    }

    private class NztmFormat(ctx: Context) : BaseCoordinateFormatter() {

        companion object {
            /** Bounds east of the antimeridian. */
            private val NZ_MAIN_BOUNDS = BBox84(-8.0, 180.0, -53.0, 165.0)

            /** Bounds west of the antimeridian. */
            private val NZ_CHATHAM_BOUNDS = BBox84(-8.0, -156.0, -53.0, -180.0)
        }

        private val crsRegistry = IntentTargetResolver.get(ctx).getCrsRegistry(ctx)

        private fun inBounds(lat: Double, lon: Double): Boolean {
            return NZ_MAIN_BOUNDS.contains(lat, lon) || NZ_CHATHAM_BOUNDS.contains(lat, lon)
        }

        private val decimalFormat: DecimalFormat = DecimalFormat("##0.##")

        private val projectedCoords: DoubleArray = DoubleArray(2)

        override fun getLabel(ctx: Context): String = "NZTM2000"

        override fun formatCoords(lat: Double, lon: Double, sep: String): String {
            // Only points inside one of the two boxes are transformed; any other point gives a
            // fixed text and no exception.
            return if (inBounds(lat, lon)) {
                // The transform takes lat before lon and gives northing, easting. The result array
                // is reused by every call on this instance.
                crsRegistry.transform(2193, lat, lon, projectedCoords)
                StringBuilder()
                    .append(decimalFormat.format(projectedCoords[0]))
                    .append(sep)
                    .append(decimalFormat.format(projectedCoords[1]))
                    .toString()
            } else {
                "NZTM: Out of bounds"
            }
        }
    }

    /**
     * Formatter for UTM coordinates.
     */
    class UtmFormat : BaseCoordinateFormatter() {

        private val converter: UtmConverter = UtmConverter()

        override fun getLabel(ctx: Context): String = "UTM"

        override fun formatCoords(lat: Double, lon: Double, sep: String): String {
            // An IllegalArgumentException from the converter becomes the out-of-bounds text; any
            // other exception is described as text.
            return try {
                converter.format(lat, lon)
            } catch (e: IllegalArgumentException) {
                "UTM: Out of bounds"
            } catch (e: Exception) {
                ErrorMessages.describeException(e)
            }
        }
    }

    class MgrsFormat : BaseCoordinateFormatter() {

        private val converter = MgrsConverter()

        override fun getLabel(ctx: Context): String = "MGRS"

        override fun formatCoords(lat: Double, lon: Double, sep: String): String {
            return try {
                // Same handling as UtmFormat, with its own out-of-range text.
                converter.format(lat, lon)
            } catch (e: IllegalArgumentException) {
                "MGRS: Out of range"
            } catch (e: Exception) {
                ErrorMessages.describeException(e)
            }
        }
    }

    /**
     * Formatter for degree-minutes-seconds lat-lon format.
     *
     */
    class DegMinSecFormat(
        ctx: Context,
        prefRefSystem: String,
    ) : AbstractCoordFormat(ctx, prefRefSystem) {

        private val degMinSecConverter = CoordConverter(0.0)

        private fun formatDegMinSec(first: Double, scnd: Double, sep: String): String {
            // One converter holds a single value, so the first string must be formatted before
            // setValue is called with the second value.
            degMinSecConverter.setValue(first)
            val first =
                degMinSecConverter.formatFirst(CoordConverter.Style.DEGMINSEC_STEADY_LENGTH)

            degMinSecConverter.setValue(scnd)
            val second =
                degMinSecConverter.formatSecond(CoordConverter.Style.DEGMINSEC_STEADY_LENGTH)
            return first + sep + second
        }

        override fun formatCoords(lat: Double, lon: Double, sep: String): String {
            convertToProjected(lat, lon)
            return formatDegMinSec(northing, easting, sep)
        }
    }

    /**
     * Formatter for degree-minutes lat-lon format.
     *
     */
    class DegMinFormat(
        ctx: Context,
        prefRefSystem: String,
    ) : AbstractCoordFormat(ctx, prefRefSystem) {

        private val degMinConverter = CoordConverter(0.0)

        private fun formatDegMin(first: Double, scnd: Double, sep: String): String {

            // Same order as in DegMinSecFormat, with the DEGMIN style.
            degMinConverter.setValue(first)
            val first = degMinConverter.formatFirst(CoordConverter.Style.DEGMIN)

            degMinConverter.setValue(scnd)
            val second = degMinConverter.formatSecond(CoordConverter.Style.DEGMIN)
            return first + sep + second
        }

        override fun formatCoords(lat: Double, lon: Double, sep: String): String {
            convertToProjected(lat, lon)
            return formatDegMin(northing, easting, sep)
        }
    }

    /**
     * Decimal format for the geographic lat-lon format.
     */
    class DegreeDecimalFormat(ctx: Context, prefRefSystem: String) :
        AbstractCoordFormat(ctx, prefRefSystem) {

        companion object {
            @JvmField
            val PRECISION = 8
        }

        /** The decimal format for the coordinates. */
        private val format: DecimalFormat = DecimalFormat("##0.0000##")

        private fun formatLatLon(context: Context, lat: Double, lon: Double, sep: String): String =
            "${formatLat(lat)}$sep${formatLon(lon)}"

        /**
         * Shows four to six decimals and a hemisphere letter, e.g. -33.9 gives "33.9000° S". Zero
         * latitude gives N.
         */
        private fun formatLat(lat: Double): String =
            format.format(abs(lat)) + '\u00B0' + " " + if (lat >= 0) "N" else "S"

        /**
         * Only positive values give E, so a longitude of exactly 0 gives W.
         */
        private fun formatLon(lon: Double): String =
            format.format(abs(lon)) + '\u00B0' + " " + if (lon > 0) "E" else "W"

        override fun formatCoords(lat: Double, lon: Double, sep: String): String {
            // Northing is printed as latitude and easting as longitude, so a projected reference
            // system shows its projected values with degree signs.
            convertToProjected(lat, lon)
            return formatLatLon(appContext, northing, easting, sep)
        }
    }
}
