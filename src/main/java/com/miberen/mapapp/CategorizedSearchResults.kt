/*
 * Groups the search results of one category, keeps the best (lowest) rank among them as score, and
 * maps known category keys to localized names. The object can be written to and rebuilt from a
 * Parcel. writeToParcel writes the category string and then the results array, and the Parcel
 * constructor reads them back in that same order.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import res.CommonStrings
import com.miberen.mapapp.search.SearchResult

class CategorizedSearchResults(private val category: String) : Parcelable {

    val results = ArrayList<SearchResult>()

    /** < 0.0f = not set */
    var score = -1f

    /** Takes [rank] as the score when it is set (>= 0) and better (lower) than the score. */
    fun updateScore(rank: Float) {
        // Example: score -1 with rank 0.5 gives 0.5; a later 0.8 is ignored, 0.2 replaces it, and
        // -1 is always ignored.
        if (rank >= 0f && (score < 0f || rank < score)) score = rank
    }

    companion object CREATOR : Parcelable.Creator<CategorizedSearchResults> {

        override fun createFromParcel(parcel: Parcel): CategorizedSearchResults {
            return CategorizedSearchResults(parcel)
        }

        override fun newArray(size: Int): Array<CategorizedSearchResults?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Returns an i18n'ized name for the category.
     */
    fun getDisplayName(ctx: Context): String {
        // An unknown category returns the raw category string straight from the when branch,
        // skipping the resource lookup.
        val id = when (category) {
            "Place Name" -> StringIds.place_name
            "Waypoint" -> StringIds.waypoint
            "POI" -> StringIds.poi
            "Track" -> CommonStrings.track
            "Nearby" -> StringIds.nearby
            "Coordinate" -> StringIds.coordinate
            "Route" -> CommonStrings.route
            else -> return category
        }

        return ctx.getString(id)
    }

    /**
     * The !! throws if the parcel holds a null category; every array element is cast to
     * SearchResult.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!) {
        parcel.readParcelableArray(CategorizedSearchResults::class.java.classLoader)?.let { array ->
            if (array.isNotEmpty()) {
                for (parcelable in array) {
                    results.add(parcelable as SearchResult)
                }
            }
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(category)
        // The field order must match the Parcel constructor, or reading back yields the wrong
        // values.
        parcel.writeParcelableArray(results.toTypedArray(), 0)
    }

    override fun describeContents(): Int {
        return 0
    }
}
