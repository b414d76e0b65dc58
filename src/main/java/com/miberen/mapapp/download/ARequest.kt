package com.miberen.mapapp.download

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import util.ParcelUtil

/**
 * A file to download: from [url] to the file [fileUri], shown as [name]; [contentTypeId] says
 * what the file is for. By default an existing file is overwritten, a zip file is not unpacked
 * and a notification tells the end of the download.
 */
class ARequest(val url: String, val fileUri: Uri, val name: String, val contentTypeId: String) : Parcelable {

    var unzip = false
        private set

    var showNotification = true
        private set

    var overwrite = true
        private set

    /** With true, a zip file is unpacked into the folder of [fileUri] once downloaded. */
    fun setUnzip(unzip: Boolean) {
        this.unzip = unzip
    }

    fun setShowNotification(show: Boolean) {
        showNotification = show
    }

    /** With false, a download to an existing file is refused. */
    fun setOverwrite(overwrite: Boolean) {
        this.overwrite = overwrite
    }

    private constructor(p: Parcel) : this(
        p.readString()!!, Uri.parse(p.readString()), p.readString()!!, p.readString()!!
    ) {
        unzip = ParcelUtil.readBoolean(p)
        showNotification = ParcelUtil.readBoolean(p)
        overwrite = ParcelUtil.readBoolean(p)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
        dest.writeString(fileUri.toString())
        dest.writeString(name)
        dest.writeString(contentTypeId)
        ParcelUtil.writeBoolean(dest, unzip)
        ParcelUtil.writeBoolean(dest, showNotification)
        ParcelUtil.writeBoolean(dest, overwrite)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<ARequest> {
        override fun createFromParcel(source: Parcel) = ARequest(source)

        override fun newArray(size: Int) = arrayOfNulls<ARequest>(size)
    }
}
