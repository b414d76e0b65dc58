package com.miberen.mapapp

/** A layer whose map is a file on the device. */
interface LocalFileLayer
