/*
 * Shows a 168x168 circular icon of a tiled map layer, drawn at the point and zoom given in the
 * fragment arguments. Save writes that bitmap as a PNG into the icon store and closes the dialog.
 * Share starts a background task that zips the stored "layer_icon_" files together with a list of
 * layers, then passes the zip to the share helper or shows a toast. onCreate must run before
 * onCreateView, because it sets hasLayer, and iconBitmap is filled only when hasLayer is true.
 */
package app.dialog

import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import android.content.Context
import androidx.fragment.app.DialogFragment
import coords.IconFileStore
import app.coords.LogUtil
import app.coords.TiledMapLayerFactory
import app.coords.writeZipEntry
import com.miberen.mapapp.MapIconRenderer
import com.miberen.mapapp.ThumbRenderer
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.ResourceIdsA
import com.miberen.mapapp.manager.LayerManager
import com.miberen.mapapp.model.AGeoPoint
import res.CommonStrings
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class LayerIconDialog : DialogFragment() {

    private var geoPoint: AGeoPoint? = null
    private var zoom: Int = 0
    private var layerId: Long = -1
    /**
     * True only when all three arguments were found; this gates both rendering and saving.
     */
    private var hasLayer: Boolean = false

    /**
     * Stays null when no layer was rendered, so Save does nothing in that case.
     */
    private var iconBitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            geoPoint = it.getParcelable("cp")
            zoom = it.getInt("zoom", -1)
            layerId = it.getLong("tc_id", -1L)

            // A missing key falls back to -1. For example, arguments without "zoom" give zoom =
            // -1, so hasLayer stays false.
            hasLayer = geoPoint != null && zoom != -1 && layerId != -1L
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(ResourceIdsA.dlgLayerIcon, container, false)

        val ivIcon = v.findViewById<ImageView>(ResourceIds.ivIcon)
        val ctx = requireContext()

        // With incomplete arguments the ImageView keeps its inflated content and iconBitmap stays
        // null.
        if (hasLayer) {
            val lyr = LayerManager.getInstance(ctx).getTiledMapLayer(ctx, layerId)

            val iconRenderer = MapIconRenderer(ctx, 168, 168)
            iconRenderer.setShape(ThumbRenderer.Shape.Circular)
            // lyr!! throws if the manager returns no layer for layerId.
            iconBitmap = iconRenderer.render(lyr!!, geoPoint!!, zoom)
            ivIcon.setImageBitmap(iconBitmap)
        }

        v.findViewById<Button>(ResourceIds.btSave).setOnClickListener {
            saveIcon(ctx, it)
        }

        v.findViewById<Button>(ResourceIds.btShare).setOnClickListener {
            shareIcons(ctx, it)
        }
        return v
    }

    private fun saveIcon(ctx: Context, view: View) {
        iconBitmap?.let {
            // Passes the same prefix that isIconFile filters on, so icons saved here can be picked
            // up by the share task.
            val iconFile = IconFileStore.createIconFile(ctx, "layer_icon_", layerId.toString())

            // PNG is lossless, so the quality value 100 has no effect on the output.
            FileOutputStream(iconFile).use { fos -> it.compress(Bitmap.CompressFormat.PNG, 100, fos) }
            Toast.makeText(ctx, iconFile.absolutePath, Toast.LENGTH_LONG).show()
            dialog?.dismiss()
        }
    }

    private fun shareIcons(ctx: Context, view: View) {
        IconZipTask(ctx).execute()
    }

    private class IconZipTask(private val context: Context) : AsyncTask<Void, Void, File?>() {
        /**
         * Set when doInBackground fails, so onPostExecute can show the exception's message.
         */
        private var error: Exception? = null

        // Packs all saved layer icons plus a "layers.txt" index (id, name) into one uncompressed zip
        override fun doInBackground(vararg args: Void?): File? {
            // The same path is reused on each share, and FileOutputStream truncates any earlier
            // zip.
            val zipFile = File(TiledMapLayerFactory.getDataDir(context), "layericons.zip")

            var zos: ZipOutputStream? = null
            return try {
                zos = ZipOutputStream(FileOutputStream(zipFile))
                zos.setLevel(Deflater.NO_COMPRESSION)

                // writeIconFiles catches and logs its own exceptions, so a failure there still
                // produces a zip with layers.txt and possibly fewer icons.
                writeIconFiles(zos)
                val lyrInfos = LayerManager.getInstance(context).getLayerInfos(null, null)
                val sb = StringBuilder()
                for (li in lyrInfos) {
                    sb.append("${li.id}\t${li.name}\n")
                }
                zos.writeZipEntry("layers.txt", sb.toString())

                // The finally block closes the stream, which completes the archive, before this
                // file reaches onPostExecute.
                zipFile
            } catch (e: Exception) {
                this.error = e
                LogUtil.logException(e)
                null
            } finally {
                try {
                    zos?.close()
                } catch (e: IOException) {
                    LogUtil.logException(e)
                }
            }
        }

        private fun isIconFile(f: File, name: String): Boolean {
            // Matches on the name prefix alone.
            return name.startsWith("layer_icon_")
        }

        private fun writeIconFiles(zipOutputStream: ZipOutputStream) {
            try {
                // If listFiles returns null, !! throws, the catch below logs it, and no icons are
                // added.
                val files = IconFileStore.getIconDir(context).listFiles { f, name -> isIconFile(f, name) }!!

                for (f in files) {
                    val fis = FileInputStream(f)
                    zipOutputStream.putNextEntry(ZipEntry(f.name))

                    // use closes the input file even if the copy fails, while the zip stream stays
                    // open for the next entry.
                    fis.use { it.copyTo(zipOutputStream) }
                    zipOutputStream.closeEntry()
                }
            } catch (e: Exception) {
                LogUtil.logException(e)
            }
        }

        override fun onPostExecute(result: File?) {
            if (result != null) {
                TiledMapLayerFactory.shareFile(context, result, null, "Layer Icons")
            } else {
                // Falls back to the generic string when no exception was stored or it has no
                // message.
                val msg = error?.message ?: context.getString(CommonStrings.msg_smth_went_wrong)
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object
}
