package coords

import android.content.Context
import app.coords.TiledMapLayerFactory
import java.io.File

/**
 * The icon files the app saves: PNG files in the folder "icons" of the app's data folder.
 */
object IconFileStore {

    /** The icon folder, made if missing. */
    fun getIconDir(ctx: Context): File = File(TiledMapLayerFactory.getDataDir(ctx), "icons").apply { mkdirs() }

    /** The file of the icon [name] with the file name prefix [prefix], in the icon folder. */
    fun createIconFile(ctx: Context, prefix: String, name: String): File = File(getIconDir(ctx), "$prefix$name.png")
}
