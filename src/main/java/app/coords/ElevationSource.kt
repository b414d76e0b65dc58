package app.coords

import geo.AltitudePoint
import java.io.File
import java.io.RandomAccessFile
import java.nio.ShortBuffer
import java.nio.channels.FileChannel
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.sqrt

/**
 * Elevations from SRTM .hgt tiles in a folder. A tile covers one degree square and is named after
 * its south-west corner, e.g. "N46E007.hgt"; it holds big-endian 16-bit metres in rows from north
 * to south, 1201 × 1201 (3") or 3601 × 3601 (1") samples. Tiles stay mapped until [clear].
 */
class ElevationSource {

    private companion object {
        /** SRTM's marker for a sample without data. */
        const val VOID = Short.MIN_VALUE
    }

    private class Tile(val samples: ShortBuffer, val size: Int)

    /** Tiles by file path; null for a tile that is missing or unreadable. */
    private val tiles = HashMap<String, Tile?>()

    /**
     * The elevation in metres at [point], interpolated between the four nearest samples of the
     * tile in [folder]; 0.0 where there is no tile or no data.
     */
    @Synchronized
    fun getElevation(folder: File, point: AltitudePoint): Double {
        val latFloor = floor(point.latitude).toInt()
        val lonFloor = floor(point.longitude).toInt()
        val tile = tile(folder, latFloor, lonFloor) ?: return 0.0
        val last = tile.size - 1
        val row = ((latFloor + 1 - point.latitude) * last).coerceIn(0.0, last.toDouble())
        val col = ((point.longitude - lonFloor) * last).coerceIn(0.0, last.toDouble())
        val r0 = floor(row).toInt().coerceAtMost(last - 1)
        val c0 = floor(col).toInt().coerceAtMost(last - 1)
        val fr = row - r0
        val fc = col - c0

        // Bilinear weights; void samples are left out and the rest weighted up.
        var sum = 0.0
        var weight = 0.0
        for ((r, c, w) in listOf(
            Triple(r0, c0, (1 - fr) * (1 - fc)),
            Triple(r0, c0 + 1, (1 - fr) * fc),
            Triple(r0 + 1, c0, fr * (1 - fc)),
            Triple(r0 + 1, c0 + 1, fr * fc)
        )) {
            val v = tile.samples.get(r * tile.size + c)
            if (v != VOID && w > 0) {
                sum += v * w
                weight += w
            }
        }
        return if (weight > 0) sum / weight else 0.0
    }

    /** Unmaps all tiles. */
    @Synchronized
    fun clear() {
        tiles.clear()
    }

    private fun tile(folder: File, lat: Int, lon: Int): Tile? {
        val name = String.format(
            Locale.ROOT, "%s%02d%s%03d.hgt",
            if (lat >= 0) "N" else "S", abs(lat), if (lon >= 0) "E" else "W", abs(lon)
        )
        val file = File(folder, name)
        return tiles.getOrPut(file.path) { load(file) }
    }

    private fun load(file: File): Tile? {
        if (!file.isFile) return null
        return try {
            RandomAccessFile(file, "r").use { raf ->
                val size = sqrt(raf.length() / 2.0).toInt()
                if (size < 2 || size.toLong() * size * 2 != raf.length()) {
                    LogUtil.warn("Not an SRTM tile: $file")
                    return null
                }
                // The mapping stays valid after the channel is closed; .hgt is big-endian, the
                // buffer's default order.
                val buffer = raf.channel.map(FileChannel.MapMode.READ_ONLY, 0, raf.length())
                Tile(buffer.asShortBuffer(), size)
            }
        } catch (e: Exception) {
            LogUtil.logException(e)
            null
        }
    }
}
