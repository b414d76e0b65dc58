/*
 * Packs waypoints into a ZIP file that ZipWayPointImporter reads back. export first turns every
 * waypoint into a JSON object, then writes the whole array as the entry wp.atlwp, and only after
 * that adds each waypoint's existing photo file under the photos directory. The importer extracts
 * only files named in a wp.atlwp it has already read, so the JSON entry has to come before the
 * photos.
 */
package app.export

import android.content.Context
import app.coords.LogUtil
import com.miberen.mapapp.model.WayPoint
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Exports multiple Waypoints and photo-attachments to a ZIP file.
 */
class WayPointZipExporter : ExportFormat() {

    private fun addPhotoFile(stream: ZipOutputStream, file: File, compressionMode: Int, zipDir: String?) {
        val fileSize: Long = file.length()
        FileInputStream(file).use { stream1 ->
            writeZipEntry(stream, stream1, file.name, compressionMode, zipDir, fileSize)
        }
    }

    private fun writeZipEntry(stream: ZipOutputStream, inputStream: InputStream, fileName: String, compressionMode: Int, zipDir: String? = null, fileSize: Long = -1) {
        // A photo named a.jpg with zipDir "photos" becomes the entry photos/a.jpg; the importer
        // strips the part up to the first slash to match it with the bare file name stored in
        // photoInfoPaths.
        val fullName: String = if (zipDir != null) "$zipDir/$fileName" else fileName
        val zipEntry = ZipEntry(fullName)
        with(stream) {
            putNextEntry(zipEntry)
            // The input is closed once copied, and closeEntry then ends this entry before the next
            // one is put.
            inputStream.use {
                it.copyTo(stream)
            }
            closeEntry()
        }
    }

    private fun toJson(wp: WayPoint): JSONObject {
        return with(JSONObject()) {
            put("name", wp.name)
            // A null note leaves the desc key out, since org.json's put removes a key given null;
            // the importer then sets no note.
            put("desc", wp.note)
            put("mapicon_id", wp.index)
            put("zoom", wp.zoomLevel)
            if (wp.hasAltitude) {
                put("alt", wp.altitude)
            }
            with(wp.location) {
                put("lat", latitude)
                put("lon", longitude)
                put("timestamp", time)
            }
            if (wp.hasData("wp_photo_file")) {
                val photoFile = wp.getData("wp_photo_file") as File?
                if (photoFile != null && photoFile.exists()) {
                    put("photoInfoPaths", with(JSONArray()) {
                        put(photoFile.name)
                        this
                    })
                }
            }
            this
        }
    }


    override fun export(ctx: Context, outFile: File, items: List<*>, title: String?): File? {
        val wpsJsonArr = JSONArray()
        try {
            // All JSON is built before the output file is opened, so a JSONException, such as one
            // from a NaN latitude, returns null without creating the ZIP; IO errors are not caught
            // here.
            items.forEach { wpsJsonArr.put(toJson(it as WayPoint)) }
            ZipOutputStream(FileOutputStream(outFile)).use { zipOutStream ->
                // write the WP-JSON
                val wpsJsonStream = ByteArrayInputStream(wpsJsonArr.toString().toByteArray())
                writeZipEntry(zipOutStream, wpsJsonStream, "wp.atlwp", ZipOutputStream.DEFLATED)

                // write the photo-attachments
                for (item in items) {
                    val wp = item as WayPoint
                    if (wp.hasData("wp_photo_file")) {
                        val photoFile = wp.getData("wp_photo_file") as File?
                        if (photoFile != null && photoFile.exists()) {
                            addPhotoFile(zipOutStream, photoFile, ZipOutputStream.STORED, "photos")
                        }
                    }
                }
            }
        } catch (e: JSONException) {
            LogUtil.logException(e)
            return null
        }

        return outFile
    }
}
