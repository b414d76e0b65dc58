package app.coords

import android.location.Location
import com.miberen.mapapp.model.BBox84
import geo.AltitudePoint
import geo.LatLonPoint
import java.util.regex.Pattern
import org.osgeo.proj4j.CRSFactory
import org.osgeo.proj4j.CoordinateReferenceSystem
import org.osgeo.proj4j.CoordinateTransform
import org.osgeo.proj4j.CoordinateTransformFactory
import org.osgeo.proj4j.ProjCoordinate

/**
 * UTM converter.
 *
 */
class UtmConverter : LocationConverterBase() {

    /**
     * 21 edges for 20 bands: latZones[i] spans latBands[i] to latBands[i + 1], and X alone spans
     * 12 degrees (72 to 84).
     */
    companion object {

        /**
         * The latitude bands.
         */
        val latBands = doubleArrayOf(
            -80.0,
            -72.0,
            -64.0,
            -56.0,
            -48.0,
            -40.0,
            -32.0,
            -24.0,
            -16.0,
            -8.0,
            0.0,
            8.0,
            16.0,
            24.0,
            32.0,
            40.0,
            48.0,
            56.0,
            64.0,
            72.0,
            84.0
        )

        /**
         * The latitude band letters.
         */
        val latZones = arrayOf(
            "C", "D", "E", "F", "G", "H", "J", "K",
            "L", "M", "N", "P", "Q", "R", "S", "T",
            "U", "V", "W", "X"
        )

        /**
         * Compiled on first parse. Whole input must be zone digits, band letter, easting and
         * northing, spaces optional.
         */
        private val patternLazy = lazy {
            Pattern.compile("([0-9]{1,2}) *([A-X]{1}) *([0-9.,]{1,16}) *([0-9.,]{1,16})")
        }

        private fun loadPattern() = patternLazy.value

    }

    /**
     * Last spec used for each direction; the CRS and transform are rebuilt only when the spec
     * changes, so alternating between zones rebuilds every call.
     */
    private var utmCache: String? = null
    private var specCache: String? = null

    /**
     * The lateinit fields are read only after the cache check has assigned them.
     */
    private lateinit var utmCrs: CoordinateReferenceSystem

    private lateinit var specCrs: CoordinateReferenceSystem

    private lateinit var utmTransform: CoordinateTransform

    private lateinit var specTransform: CoordinateTransform

    /**
     * These buffers are shared by every call, so one converter must not run conversions on two
     * threads at once.
     */
    private val coordBuffer = UtmCoord()

    private val scratch = DoubleArray(2)

    private val bbox = BBox84()

    private val transformFactory = CoordinateTransformFactory()

    private val crsFactory = CRSFactory()

    /**
     * Geographic CRS: x is longitude and y latitude, which is why callers pass lon before lat.
     */
    private val wgs84Crs = crsFactory.createFromParameters("WGS84", "+proj=longlat +ellps=WGS84 +datum=WGS84 +units=degrees")

    private val wgsIn = ProjCoordinate()

    private val wgsOut = ProjCoordinate()

    /**
     * Determine the north/south hemisphere for the given latitude band.
     *
     * @param latBand The latitude band.
     * @return "N" or "S" depending on the hemisphere.
     */
    private fun hemisphere(latBand: String?) = if (latBand!! in "ACDEFGHJKLM") "S" else "N"

    /**
     * Western edge of a zone, e.g. zone 32 gives 6.0. Band V moves zone 32's edge to 3.0, so zone
     * 31 there spans 0 to 3; band X moves it to 9.0.
     */
    private fun zoneLongitude(zoneNumber: Int, latBand: String): Double {
        var ret = -180.0 + (zoneNumber - 1) * 6.0

        //Special zone for Norway
        if (latBand == "V") {
            if (zoneNumber == 32) ret -= 3.0
        } else if (latBand == "X") {
            //Special zones for Svalbard
            if (zoneNumber == 32 || zoneNumber == 34 || zoneNumber == 36) ret += 3.0
            else if (zoneNumber == 33 || zoneNumber == 35 || zoneNumber == 37) ret -= 3.0
        }
        return ret
    }

    /**
     * Get the UTM spec for the given zone and latitude.
     *
     * @param z The zone number.
     * @param lat the latitude.
     * @return The spec for UTM transformations.
     */
    private fun zoneSpec(z: Int, lat: Double) = utmSpec(z, lat < 0)

    private fun zoneBBox(zone: Int, latBand: String, result: BBox84?) {
        val r = result ?: BBox84()
        zoneBounds(latBand, scratch)
        val w = zoneLongitude(zone, latBand)
        // The eastern edge is the next zone's western edge.
        val e = zoneLongitude(zone + 1, latBand)
        r.set(scratch[1], e, scratch[0], w)
    }

    /**
     * Check whether the latitude and longitude coordinates are inside the UTM coordinates
     * system.
     *
     * @param lat Latitude coordinate
     * @param lon Longitude coordinate
     */
    @Throws(IllegalArgumentException::class)
    fun checkRange(lat: Double, lon: Double) {
        // Bounds are inclusive: latitude 84.0 is accepted and falls in band X.
        if (lat < -80.0 || lat > 84.0 || lon < -180.0 || lon > 180.0) {
            throw IllegalArgumentException("Valid range: latitude [-80,84], longitude [-180,180].")
        }
    }

    /**
     * Format the given WGS84 coordinates.
     *
     * @param lat The latitude.
     * @param lon The longitude.
     * @return The formatted string.
     */
    override fun format(lat: Double, lon: Double): String {
        latLonToUtm(lat, lon, coordBuffer)
        return coordBuffer.toString()
    }

    /**
     * Convert from WGS84 to UTM coordinates.
     *
     * @param lat         Latitude coordinate
     * @param lon         Longitude coordinate
     * @param reuseCoord  The reusable instance to operate on.
     */
    @Throws(IllegalArgumentException::class)
    fun latLonToUtm(lat: Double, lon: Double, reuseCoord: UtmCoord) {
        latLonToUtmInto(lat, lon, reuseCoord, false)
    }

    /**
     * Convert from WGS84 to UTM coordinates.
     *
     * @param lat                Latitude coordinate
     * @param lon                Longitude coordinate
     * @param reuse              The reusable instance to store the converted coordinates.
     * @param forceConvertToZone Should the conversion force that all coordinates are in the zone and latitude band of `reuse`?
     */
    @Throws(IllegalArgumentException::class)
    fun latLonToUtmInto(lat: Double, lon: Double, reuse: UtmCoord?, forceConvertToZone: Boolean) {
        val result = reuse ?: UtmCoord()
        checkRange(lat, lon)
        // Forcing keeps the zone and band already in reuse, so points past a zone boundary are
        // still projected into that zone's grid; reuse must then hold a band, as a null latZone
        // fails at the !! below.
        val z = if (forceConvertToZone) result.zone else zoneNumber(lon, lat)
        val zone = if (forceConvertToZone) result.latZone else latBand(lat)
        // The hemisphere follows the latitude, not the forced band.
        val spec = zoneSpec(z, lat)
        transformTo(spec, lon, lat, scratch)
        result.set(z, zone!!, scratch[0], scratch[1])
    }

    fun gpToUtm(gp: AltitudePoint, coordReuse: UtmCoord) = latLonToUtm(gp.latitude, gp.longitude, coordReuse)

    fun gpToUtmInto(gp: AltitudePoint, coordReuse: UtmCoord, forceConvertToZone: Boolean) =
        latLonToUtmInto(gp.latitude, gp.longitude, coordReuse, forceConvertToZone)

    fun locationToUtm(loc: Location, coordReuse: UtmCoord) = latLonToUtm(loc.latitude, loc.longitude, coordReuse)

    /**
     * Calculate the latitude bounds for the given utmZone.
     * The bounds are stored in [reuse] (index 0=south value/1=north value).
     *
     * @param utmLatZoneGiven The zone letter.
     * @param reuse The optional result array (len=2).
     */
    fun zoneBounds(utmLatZoneGiven: String, reuse: DoubleArray?) {
        val result = if (reuse?.size == 2) reuse else DoubleArray(2)
        // Lookup is case-insensitive; a letter not in latZones throws.
        val upperCaseUtmZone = utmLatZoneGiven.uppercase()
        var zoneIdx = 0
        while (zoneIdx < latZones.size) {
            if (latZones[zoneIdx] == upperCaseUtmZone) break
            zoneIdx++
        }
        if (zoneIdx == latZones.size) throw IllegalArgumentException("Illegal utmZone $upperCaseUtmZone")
        // E.g. "U" is index 16, giving 48.0 to 56.0.
        result[0] = latBands[zoneIdx]
        result[1] = latBands[zoneIdx + 1]
    }

    /**
     * Find the appropriate UTM latitude band for the given latitude.
     *
     * @param lat the latitude.
     * @return The corresponding UTM latitude band.
     */
    fun latBand(lat: Double) = when {
        // Each band includes its lower edge: 8.0 gives P, not N. Anything from 72 up is X.
        lat < -72.0 -> "C"
        lat < -64.0 -> "D"
        lat < -56.0 -> "E"
        lat < -48.0 -> "F"
        lat < -40.0 -> "G"
        lat < -32.0 -> "H"
        lat < -24.0 -> "J"
        lat < -16.0 -> "K"
        lat < -8.0 -> "L"
        lat < 0.0 -> "M"
        lat < 8.0 -> "N"
        lat < 16.0 -> "P"
        lat < 24.0 -> "Q"
        lat < 32.0 -> "R"
        lat < 40.0 -> "S"
        lat < 48.0 -> "T"
        lat < 56.0 -> "U"
        lat < 64.0 -> "V"
        lat < 72.0 -> "W"
        else -> "X"
    }

    /**
     * Get the zone number for the given coordinate extent.
     *
     * @param lon The longitude.
     * @param lat The latitude.
     * @return The utmZone number.
     */
    fun zoneNumber(lon: Double, lat: Double): Int {
        val zone = latBand(lat)
        if (zone == "V") {
            // Norway exception: band V between 3 and 12 degrees east uses zone 32.
            if (lon > 3.0 && lon <= 12.0) return 32
        } else if (zone == "X") {
            when {
                // Svalbard: band X uses only zones 31, 33, 35 and 37 here.
                lon > 0.0 && lon <= 9.0 -> return 31
                lon > 9.0 && lon <= 21.0 -> return 33
                lon > 21.0 && lon <= 33.0 -> return 35
                // Overlaps the previous range; when takes the first match, so 31 to 33 degrees
                // stays in zone 35.
                lon > 31.0 && lon <= 42.0 -> return 37
            }
        }
        // E.g. lon 10.5 gives 32.75, zone 32; lon -3 gives 30.5, zone 30; lon 180 gives 61,
        // wrapped to 1.
        val z = if (lon < 0.0) (lon + 180.0) / 6 + 1 else lon / 6 + 31
        // Zone numbers wrap around after 60.
        return (if (z.toInt() > 60) z - 60.0 else z).toInt()
    }

    /**
     * Get the UTM spec for the given utmZone and hemisphere.
     *
     * @param zone The zone number.
     * @param south Is the hemisphere south (true) or north (false)?
     * @return A string that defines the UTM spec (e.g. "+proj=utm +zone=32 ...")
     */
    fun utmSpec(zone: Int, south: Boolean) = StringBuilder("+proj=utm +zone=").apply {
        // E.g. utmSpec(32, false) gives "+proj=utm +zone=32 +ellps=WGS84 +datum=WGS84 +units=m
        // +no_defs".
        append(zone.toString()).append(" ")
        if (south) append("+south ")

        append("+ellps=WGS84 +datum=WGS84 +units=m +no_defs")
    }.toString()

    /**
     * Store the bounds of the UTM zone of the given coordinate in the given [BBox84].
     *
     * @param lon The longitude.
     * @param lat The latitude.
     * @param reuseBBox The [BBox84] instance to re-use.
     */
    fun latLonToBBox(lon: Double, lat: Double, reuseBBox: BBox84) {
        zoneBBox(zoneNumber(lon, lat), latBand(lat), reuseBBox)
    }

    fun utmToLatLon(coord: UtmCoord, latLon: LatLonPoint) {
        // Bands C to M are south; a null latZone throws in hemisphere.
        val south = hemisphere(coord.latZone) == "S"
        val spec = utmSpec(coord.zone, south)
        convertUtm(spec, coord.easting, coord.northing, latLon)
    }

    @Throws(IllegalArgumentException::class)
    fun parseUtmToLatLon(utms: String, latLon: LatLonPoint) {
        loadPattern().matcher(utms).let {
            // matches() requires the whole string to fit the pattern, not just a part of it.
            if (!it.matches() || it.groupCount() < 4) throw IllegalArgumentException("Wrong format: $utms")

            val z = it.group(1).toInt()
            val zc = it.group(2)
            val e = it.group(3).toDouble()
            val n = it.group(4).toDouble()
            convertUtm(utmSpec(z, hemisphere(zc) == "S"), e, n, latLon)
        }
    }

    private fun convertUtm(utmSpec: String, easting: Double, northing: Double, latLon: LatLonPoint): LatLonPoint {
        // Inverse direction has its own cache so forward and inverse calls don't evict each other.
        if (utmCache == null || utmCache != utmSpec) {
            utmCrs = crsFactory.createFromParameters("utm2latlon", utmSpec)
            utmTransform = transformFactory.createTransform(utmCrs, wgs84Crs)
            utmCache = utmSpec
        }
        wgsIn.x = easting
        wgsIn.y = northing
        utmTransform.transform(wgsIn, wgsOut)
        // Output x is longitude, y latitude.
        latLon.longitude = wgsOut.x
        latLon.latitude = wgsOut.y
        return latLon
    }

    /**
     * Transform the given coordinate from WGS84 into the target coordinate reference system.
     *
     * @param toSpec The target coordinate reference system spec.
     * @param x The x.
     * @param y The y.
     * @param reuse The "results" array with 2 slots.
     */
    fun transformTo(toSpec: String, x: Double, y: Double, reuse: DoubleArray) {
        reuse.apply {
            if (specCache == null || specCache != toSpec) {
                specCrs = createCrs(toSpec)
                specTransform = transformFactory.createTransform(wgs84Crs, specCrs)
                specCache = toSpec
            }
            wgsIn.x = x
            wgsIn.y = y
            specTransform.transform(wgsIn, wgsOut)
            set(0, wgsOut.x)
            set(1, wgsOut.y)
        }
    }

    /**
     * A spec with neither '+' nor '=' is taken as a CRS name; anything else is parsed as proj4
     * parameters.
     */
    private fun createCrs(spec: String) = if (spec.indexOf("+") < 0 && spec.indexOf("=") < 0) {
        crsFactory.createFromName(spec)
    } else crsFactory.createFromParameters("Anon", spec)

}
