package com.miberen.mapapp

/** Settings of a layer the user added, kept as JSON with its catalogue entry. */
abstract class LayerExtra {
    abstract fun toJson(): String
}
