/*
 * Decodes a tile bitmap from the file when run, caches it through the FsProvider given to render,
 * then notifies the stored callback. render only stores its arguments, so it must be called before
 * run. With a null file, run does nothing at all.
 */
package com.miberen.mapapp

import android.graphics.BitmapFactory
import app.coords.LogUtil
import java.io.File
import java.io.FileNotFoundException

/**
 * Load a tile from a provided file and cache it.
 *
 * @param tile the tile to load
 */
class FileTileLoader(tile: MapTile, private val file: File?) : BaseTileRenderer(tile) {

	private lateinit var fsProvider: FsProvider
	private lateinit var loadCallback: LoadCallback

	override fun render(fsProvider: FsProvider, cb: LoadCallback) {
		this.fsProvider = fsProvider
		this.loadCallback = cb
	}

	override fun run() {
		file?.let {
			try {
				it.inputStream().use { fis ->
					val bmap = BitmapFactory.decodeStream(fis)
					if (bmap != null) {
						fsProvider.cacheTile(tile, CachedTile(bmap))
					}
				}
				// Reached even when decoding returned null, so nothing is cached, yet notifyResult
				// still gets 1.
				fsProvider.notifyResult(loadCallback, 1, tile)
			} catch (ex: FileNotFoundException) {
				LogUtil.logException(ex)
				fsProvider.notifyResult(loadCallback, 2, tile)
			} catch (ex: OutOfMemoryError) {
				LogUtil.logException(ex)
				fsProvider.notifyOutOfMemory(loadCallback, tile)
			} finally {
				fsProvider.finishLoading(tile)
			}
		}
	}
}
