package com.miberen.mapapp.search

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import geo.AltitudePoint
import java.util.concurrent.atomic.AtomicLong

/**
 * A place found by a search provider: its name ([title]), position and the provider's details.
 *
 * @param providerName the label of the provider (or source) that found it
 * @param title the name of the place
 * @param details extra text of the provider, shown as HTML
 */
class SearchResult(
    val providerName: String,
    val title: String,
    override val latitude: Double,
    override val longitude: Double,
    val details: String? = null
) : AltitudePoint, Parcelable {

    /** Unique within the process, so lists can use it as a stable id. */
    var id: Long = nextId.incrementAndGet()
        private set

    /** The short label of the result on the map and in lists ("1a", "2" …), the title until then. */
    var label: String = title

    /**
     * The category the result is grouped under: "Place Name" unless the provider sets another
     * (e.g. "Coordinate", "Nearby", "Waypoint").
     */
    var photonCategory: String = "Place Name"

    var description: String? = null

    /** 0: a place that can be saved as a waypoint; 1: an item of the app's own data. */
    var type: Int = 0

    /** 1-based position over all results of a search, in arrival order. */
    var index: Int = 0

    /** Distance in metres from the location of the search, < 0 when unknown. */
    var distance: Float = -1f

    val hasDistance: Boolean
        get() = distance >= 0f

    /** The rank used to order results and categories: the distance, < 0 when unknown. */
    val rank: Float
        get() = distance

    /** More data of the place (e.g. "phone", "opening_hours"), shown as a list of key/value pairs. */
    val stringMap = HashMap<String, String>()

    val location: Location
        get() = Location(providerName).also {
            it.latitude = latitude
            it.longitude = longitude
        }

    override val altitude: Float
        get() = 0f
    override val hasAltitude: Boolean
        get() = false
    override val time: Long
        get() = 0L

    fun getPhone(): String? = stringMap["phone"]

    fun getOpeningHours(): String? = stringMap["opening_hours"]

    /** The same place: same name and position, whichever provider found it. */
    override fun equals(other: Any?): Boolean =
        other is SearchResult && other.title == title && other.latitude == latitude && other.longitude == longitude

    override fun hashCode(): Int = (title.hashCode() * 31 + latitude.hashCode()) * 31 + longitude.hashCode()

    override fun toString() = "$title ($latitude, $longitude)"

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(providerName)
        parcel.writeString(title)
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
        parcel.writeString(details)
        parcel.writeLong(id)
        parcel.writeString(label)
        parcel.writeString(photonCategory)
        parcel.writeString(description)
        parcel.writeInt(type)
        parcel.writeInt(index)
        parcel.writeFloat(distance)
        parcel.writeSerializable(stringMap)
    }

    override fun describeContents() = 0

    companion object {
        private val nextId = AtomicLong()

        @JvmField
        val CREATOR = object : Parcelable.Creator<SearchResult> {
            override fun createFromParcel(parcel: Parcel): SearchResult =
                SearchResult(parcel.readString()!!, parcel.readString()!!, parcel.readDouble(), parcel.readDouble(), parcel.readString()).apply {
                    id = parcel.readLong()
                    label = parcel.readString()!!
                    photonCategory = parcel.readString()!!
                    description = parcel.readString()
                    type = parcel.readInt()
                    index = parcel.readInt()
                    distance = parcel.readFloat()
                    @Suppress("UNCHECKED_CAST", "DEPRECATION")
                    (parcel.readSerializable() as? Map<String, String>)?.let { stringMap.putAll(it) }
                }

            override fun newArray(size: Int): Array<SearchResult?> = arrayOfNulls(size)
        }
    }
}
