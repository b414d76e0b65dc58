package com.miberen.mapapp

/**
 * The screen that shows a [TrackSaveDialogFragment]: it saves or discards the recorded track.
 */
interface TrackSaveHost {

    /**
     * Save the recorded track.
     *
     * @param category The track's activity (free text).
     * @param folderId The folder to put it in, or -1.
     */
    fun onSaveTrack(name: String, category: String, desc: String, folderId: Long)

    /** Throw the recorded track away. */
    fun onDiscardTrack()
}
