package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View

import app.coords.FileUtils

import com.miberen.mapapp.model.BBox84

import java.io.File
import java.util.Locale

/**
 * A tile-provider layer base class for rendered tiles from local sources.
 */
abstract class LocalRenderedTileLayer(
    oobTileAssetName: String = "tile_oob_black_256.png"
) :
    FilterableTileLayer(oobTileAssetName), LocalFileLayer {

    var sourceFile: File? = null
        private set
    private var bounds: BBox84? = null
    protected var configListener: LocalTileProvider.ConfigChangedListener? = null
    /**
     * Any value of 0 or below turns off the outdated check in isTileOutdated.
     */
    var cutoffTime: Long = -1

    /**
     * When no bounds are set, the whole world is assumed.
     */
    val boundsOrWorld: BBox84
        get() = bounds ?: BBox84.WORLD

    init {
        setLocalRendered(true)
    }

    /**
     * Checks if the passed file has an supported extension, returns false otherwise.
     */
    fun hasSupportedExtension(ctx: Context, file: File?): Boolean {
        file ?: return false

        // Missing files, directories and files without an extension are rejected.
        if (file.exists() && file.isFile) {
            val filename = FileUtils.fileExtension(file.name) ?: return false
            // A null list of supported extensions accepts any extension.
            val supported = getSupportedExtensions() ?: return true

            // The extension is lowercased and given a leading dot, so "MBTILES" is compared as
            // ".mbtiles".
            val dotExt = ".${filename.lowercase(Locale.ROOT)}"
            for (ext in supported)
                if (ext == dotExt)
                    return true
        }

        return false
    }

    /**
     * Set the config-changed listener.
     *
     * @param configChangedListener
     */
    fun setConfigChangedListener(configChangedListener: LocalTileProvider.ConfigChangedListener) {
        configListener = configChangedListener
    }

    /**
     * Creates (and returns) the view of this layer.
     */
    abstract fun createView(activity: Activity, inflater: LayoutInflater): View

    /**
     * Creates the tile provider of this layer.
     */
    abstract fun createProvider(): LocalTileProvider

    /**
     * Initialize the layer.
     */
    override fun initLayer(ctx: Context, initConfig: TiledMapLayer.InitConfig, errorReport: ErrorReporter?) {
        super.initLayer(ctx, initConfig, errorReport)
        // This throws IllegalArgumentException, but only after super.initLayer has already run.
        require(initConfig is LocalRenderedTCInitConfig) { "Init config must be of type LocalRenderedTCInitConfig !" }
        this.sourceFile = if (initConfig.path != null) File(initConfig.path) else null
        // After initLayer, bounds is never null.
        this.bounds = initConfig.bbox ?: BBox84.WORLD
        boundingBox = this.bounds
        setCacheEnabled(false)
        // A missing file is only reported; initialization still completes.
        if (errorReport != null && sourceFile != null && !sourceFile!!.exists()) {
            errorReport.report(
                "File not found",
                "File ${sourceFile?.absolutePath} could not be found!"
            )
        }
    }

    /**
     * Returns true if [tileSrc] was modified before the cutoff time.
     */
    override fun isTileOutdated(ctx: Context, tileSrc: File): Boolean {
        // Only strictly older tiles count as outdated; a tile modified exactly at cutoffTime is
        // kept.
        return cutoffTime > 0 && tileSrc.lastModified() < cutoffTime
    }

    /**
     * Init-times config for the [LocalRenderedTileLayer].
     */
    class LocalRenderedTCInitConfig(
        private val context: Context,
        path: String?,
        label: String,
        val file: File?,
        minZoomLevel: String?,
        maxZoomLevel: String?,
        val bbox: BBox84?,
        tileSizePX: Int,
        tileSize: Int,
        zoomOffset: Int,
        val mapName: String?,
        private val subtitle: String?
    ) : TiledMapLayer.InitConfig(
        path, label,
        label,
        null,
        minZoomLevel?.toIntOrNull() ?: 0,
        maxZoomLevel?.toIntOrNull() ?: 18,
        tileSize,
        true,
        false
    ) {
        var renderConfig: RenderConfig? = null
    }
}
