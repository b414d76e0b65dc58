/*
 * Small extension helpers that map Android types to the app's geometry and coordinate types, close
 * a database only while it is open, and write text into zip archives.
 */
package app.coords

import android.database.sqlite.SQLiteDatabase
import android.graphics.Path
import android.location.Location
import com.miberen.mapapp.model.AGeoPoint
import geom.PixelPoint
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

fun SQLiteDatabase.closeDatabase() {
    if (isOpen) {
        close()
    }
}

fun Location.toGeoPoint() = AGeoPoint(latitude, longitude)

fun Path.pathMoveTo(p: PixelPoint) {
    moveTo(p.x, p.y)
}

fun Path.pathLineTo(p: PixelPoint) {
    lineTo(p.x, p.y)
}

fun ZipOutputStream.writeZipEntry(entryName: String, txt: String) {
    val entry = ZipEntry(entryName)
    putNextEntry(entry)
    val ins = txt.byteInputStream()
    // The text is encoded as UTF-8, and use closes only this byte stream, so the zip stream stays
    // open for later entries.
    ins.use { ins.copyTo(this) }
    closeEntry()
}
