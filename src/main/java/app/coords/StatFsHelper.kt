package app.coords

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.StatFs
import android.provider.MediaStore
import util.DirDeleteListener
import util.FileWalkCallback
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * File system helpers.
 */
object StatFsHelper {

    /** The file behind a file: or content: uri, or null when it has none. */
    fun getLocalPath(ctx: Context, uri: Uri): String? {
        if (uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE) return uri.path
        return try {
            ctx.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        } catch (e: Exception) {
            LogUtil.logException(e)
            null
        }
    }

    /** Bytes free for the app on the volume of [dir]. */
    fun availableBytes(dir: File): Long = StatFs(dir.absolutePath).availableBytes

    /** The block size of the volume of [dir]: files take whole blocks on it. */
    fun getBlockSize(dir: File): Long = StatFs(dir.absolutePath).blockSizeLong

    /**
     * The space [bytes] take on a volume of [blockSize]: whole blocks, e.g. 5000 bytes with
     * 4096-byte blocks take 8192, and 4096 bytes take 4096.
     */
    fun roundUpToBlocks(bytes: Long, blockSize: Long): Long = (bytes + blockSize - 1) / blockSize * blockSize

    /** The folders directly in [dir] (none when it is missing). */
    fun getSubDirs(dir: File): List<File> = dir.listFiles { f -> f.isDirectory }?.toList() ?: emptyList()

    /** The files (not folders) directly in [dir] (none when it is missing). */
    fun getFiles(dir: File): List<File> = dir.listFiles { f -> f.isFile }?.toList() ?: emptyList()

    /**
     * Makes [name] ready under [dir]: a folder itself when [isDirectory], else the folders that
     * hold the file. Returns the file.
     */
    @Throws(IOException::class)
    fun prepare(dir: File, name: String, isDirectory: Boolean): File {
        val file = File(dir, name)
        val folder = if (isDirectory) file else file.parentFile!!
        if (!folder.isDirectory && !folder.mkdirs()) throw IOException("cannot create folder $folder")
        return file
    }

    /** Writes [file] into [zos] as an entry under its name. */
    @Throws(IOException::class)
    fun addToZip(zos: ZipOutputStream, file: File) {
        zos.putNextEntry(ZipEntry(file.name))
        file.inputStream().use { it.copyTo(zos) }
        zos.closeEntry()
    }

    /**
     * Gives each file and folder below [dir] to [callback], a folder before its content, until
     * the callback reports itself cancelled. A missing folder gives nothing.
     */
    fun walk(dir: File, callback: FileWalkCallback<File>) {
        walkInto(dir, callback)
    }

    private fun walkInto(dir: File, callback: FileWalkCallback<File>): Boolean {
        for (f in dir.listFiles() ?: return true) {
            if (callback.isCancelled()) return false
            callback.onFile(f)
            if (f.isDirectory && !walkInto(f, callback)) return false
        }
        return true
    }

    /**
     * Deletes [dir] with all its content, content first, reporting each deleted entry to
     * [listener]; stops when the listener is cancelled.
     */
    @Throws(IOException::class)
    fun deleteDir(dir: File, listener: DirDeleteListener) {
        if (!dir.exists()) throw FileNotFoundException("${dir.absolutePath} not found")
        val entries = dir.walkBottomUp().toList()
        var deleted = 0
        for (f in entries) {
            if (listener.isCancelled) return
            if (!f.delete()) throw IOException("cannot delete ${f.absolutePath}")
            listener.onProgress(++deleted, entries.size)
        }
    }

    /** Deletes everything in [dir], keeping the folder itself. */
    fun clearDirectory(dir: File) {
        dir.listFiles()?.forEach { it.deleteRecursively() }
    }
}
