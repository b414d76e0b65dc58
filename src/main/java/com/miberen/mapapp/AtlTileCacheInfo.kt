package com.miberen.mapapp

/**
 * The OpenCycleMap and Outdoors maps, which the layer menu groups with the topographic maps
 * when the layer catalogue has them (this app's catalogue has not).
 */
abstract class AtlTileCacheInfo {
    class OCMTCInfo : TiledMapLayer()

    class OutdoorsTCInfo : TiledMapLayer()
}
