/*
 * Looks up a tiled map layer for a bulk-download cache record. It tries the record's layer id
 * first, then a layer info whose key equals the stored class name, and finally reflective creation
 * of that class through IntentTargetResolver.
 */
package com.miberen.mapapp

import android.content.Context
import com.miberen.mapapp.manager.BulkDownloadManager
import com.miberen.mapapp.manager.LayerManager

object CachedMapLayerFactory {

    fun create(ctx: Context, blkDlInfo: BulkDownloadManager.CachedMapInfo): TiledMapLayer? {

        val lm = LayerManager.getInstance(ctx)
        (lm.getTiledMapLayer(ctx, blkDlInfo.layerId))?.let { return it }

        val layerClazzName = blkDlInfo.className
        if (null != layerClazzName) {
            // The first layer info with a matching key is used, and its lookup result is returned
            // even when null, without falling through to reflection.
            lm.getLayerInfos("key=?", arrayOf(layerClazzName)).firstOrNull()?.also { layerInfo ->
                return lm.getTiledMapLayer(ctx, layerInfo.id)
            }

            val clazz = Class.forName(layerClazzName) as Class<TiledMapLayer>
            return IntentTargetResolver[ctx].createInstance(clazz)
        }

        return null
    }
}
