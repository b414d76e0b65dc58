package com.miberen.mapapp

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlin.math.pow

/**
 * Reads tiles from a SQLite tile database file.
 *
 * Provides methods to look up tile bitmaps and raw byte arrays from .mbtiles.
 *
 */
class TileDatabaseReader {

    /**
     * Get a bitmap from the given tile database
     *
     * @param db the database
     * @param x tile x
     * @param y tile y
     * @param z tile zoom
     */
    fun readBitmap(
        db: SQLiteDatabase,
        x: Long,
        y: Long,
        z: Int
    ): Bitmap? {
        val byteArr: ByteArray? = queryTileBytes(db, x, y, z)
        // Null when no row matches or BitmapFactory cannot decode the bytes.
        return byteArr?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    }

    fun readTileBitmap(
        db: SQLiteDatabase,
        tile: MapTile
    ): Bitmap? {
        return readBitmap(db, tile.x, tile.y, tile.zoom)
    }

    fun queryTileBytes(db: SQLiteDatabase, x: Long, y: Long, z: Int): ByteArray? {
        // Rows are stored in TMS order (y flipped)
        val y = 2.0.pow(z).toLong() - y - 1L
        val args = arrayOf(x.toString(), y.toString(), z.toString())
        // Only the first matching row is read, and use closes the cursor on every path.
        db.rawQuery(
            "select tile_data from tiles where tile_column=? AND tile_row=? AND zoom_level=?",
            args
        )?.use { cursor: Cursor ->
            return if (cursor.moveToFirst()) cursor.getBlob(cursor.getColumnIndex("tile_data"))
            else null
        }
        return null
    }
}
