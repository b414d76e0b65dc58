/*
 * Reads a ZIP written by WayPointZipExporter, in which the entry wp.atlwp holds a JSON array of
 * waypoints and other file entries hold their photos. parseWayPoints walks the entries once, in
 * order, building waypoints from the JSON and copying into the cache directory only those photo
 * entries whose names the JSON has already listed. readStream then hands each waypoint to the
 * listener. Photo entries that come before wp.atlwp are therefore not extracted.
 */
package app.export

import android.content.Context
import app.coords.LogUtil
import app.coords.StatFsHelper
import com.miberen.mapapp.model.WayPoint
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Imports Waypoints and associated files from a .zip.
 *
 * @see WayPointZipExporter
 */
class ZipWayPointImporter : StreamImporter() {

    @Throws(IOException::class, JSONException::class)
    override fun readStream(ctx: Context, dCol: TrackListener,
                        stream: InputStream?, importListener: ImportListener?) {
        // A null stream imports nothing.
        if (stream != null) {
            parseWayPoints(ctx, stream).forEach {
                dCol.addWayPoint(it)
            }
        }
    }

    /**
     * Drops everything up to and including the first slash: photos/a.jpg gives a.jpg, a/b/c.jpg
     * gives b/c.jpg, and a.jpg stays as is.
     */
    private fun stripDirectory(pathToStrip: String): String {
        val indexOfFirstDash = pathToStrip.indexOfFirst { it == '/' }
        return if (indexOfFirstDash != -1) {
            pathToStrip.substring(indexOfFirstDash + 1)
        } else {
            pathToStrip
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun parseWayPoints(ctx: Context, inStream: InputStream): ArrayList<WayPoint> {
        val wayPoints = ArrayList<WayPoint>()
        val cacheDir = ctx.cacheDir
        val assetsToExpect = ArrayList<String>()
        // open the zip-file, write the camera-photos to local file and give each Waypoint it's photo-file linked
        ZipInputStream(inStream).use { stream ->
            while (true) {

                // nextEntry returns null after the last entry, which ends the loop.
                val zipEntry = stream.nextEntry ?: break
                if (zipEntry.name == "wp.atlwp") {
                    // parse the waypoint list
                    val jsonReader = InputStreamReader(stream)
                    // readText reads only to the end of the current entry; the reader is not
                    // closed, since closing it would also close the ZIP stream.
                    val data = BufferedReader(jsonReader).readText() // FIXME this all at once and not streamed approach can be critical for larger wp-exports
                    val wpsJsonArray = JSONArray(data)
                    for (i in 0 until wpsJsonArray.length()) {
                        val wpJson = wpsJsonArray.getJSONObject(i)
                        // name, lat, lon and timestamp are required: if any of them is missing,
                        // the get call throws JSONException, which ends the whole import.
                        val name = wpJson.getString("name")
                        var note: String? = null
                        if (wpJson.has("desc")) {
                            note = wpJson.getString("desc")
                        }
                        val lat = wpJson.getDouble("lat")
                        val lon = wpJson.getDouble("lon")
                        val timestamp = wpJson.getLong("timestamp")
                        val hasAlt = wpJson.has("alt")
                        val alt = if (hasAlt) wpJson.getDouble("alt").toFloat() else 0f
                        val hasMapiconId = wpJson.has("mapicon_id")
                        val mapicon = if (hasMapiconId) wpJson.getInt("mapicon_id") else 0
                        // -1 marks a missing zoom, so a stored zoom of -1 is also left unset.
                        val zoom = if (wpJson.has("zoom")) wpJson.getInt("zoom") else -1
                        val wp = WayPoint(name, lat, lon, timestamp)
                        wp.note = note
                        if (hasAlt) {
                            wp.setAltitude(alt)
                        }
                        if (hasMapiconId) {
                            wp.index = mapicon
                        }
                        if (zoom != -1) {
                            wp.zoomLevel = zoom
                        }
                        // see if any photos are attached
                        val photoInfoPaths = parsePhotoPaths(wpJson)
                        if (photoInfoPaths != null && photoInfoPaths.isNotEmpty()) {
                            // Every listed photo is expected and later extracted, but only the
                            // first one is linked to the waypoint.
                            assetsToExpect.addAll(photoInfoPaths)
                            // The first photo, as the file the matching entry is written to in the
                            // cache dir; the exporters and the waypoint store read this key.
                            val photoFile = File(cacheDir, photoInfoPaths.first())
                            // The file need not exist yet, because its entry is written later; the
                            // link is made only if the path resolves inside the cache directory,
                            // so a name like ../x.jpg is not linked.
                            if (photoFile.canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)) {
                                wp.putData("wp_photo_file", photoFile)
                            }
                        }

                        wayPoints.add(wp)
                    }
                } else if (!zipEntry.isDirectory) {  // the asset files
                    val fileName = stripDirectory(zipEntry.name)
                    // Matching uses the name after stripDirectory, so entries with the same
                    // stripped name are all written to one file, and the later entry overwrites
                    // the earlier.
                    if (assetsToExpect.contains(fileName)) {
                        LogUtil.log("AtloWaypointImporter: asset found: ${zipEntry.name}")
                        // setup the asset-files
                        val file = File(cacheDir, fileName)
                        val canonicalizedPath = file.canonicalPath
                        val appCanonicalPath = cacheDir.canonicalPath
                        // skip entries that would end up outside the cache directory
                        if (!canonicalizedPath.startsWith(appCanonicalPath + File.separator)) {
                            continue
                        }
                        StatFsHelper.prepare(cacheDir, fileName, false)
                        // copyTo stops at the end of the current entry, so only this entry's bytes
                        // are written.
                        FileOutputStream(file).use { stream.copyTo(it) }
                    }
                } else {
                    // Directory entries are skipped.
                    continue
                }
            }
        }

        return wayPoints
    }

    /**
     * Returns the listed names in order, or null when the key is absent; an empty array gives an
     * empty list, which links no photo.
     */
    private fun parsePhotoPaths(json: JSONObject): List<String>? {
        return if (json.has("photoInfoPaths")) {
            val photoInfoPaths = json.getJSONArray("photoInfoPaths")
            val assetList = ArrayList<String>()
            for (j in 0 until photoInfoPaths.length()) {
                assetList.add(photoInfoPaths.getString(j))
            }
            assetList
        } else {
            null
        }
    }
}
