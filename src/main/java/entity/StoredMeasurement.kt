package entity

import com.miberen.mapapp.model.AGeoPoint

/**
 * A saved distance or area measurement: its points and the map position (centre, zoom) it was
 * saved at. [typeCode] is the [Type.code] of the measurement.
 */
class StoredMeasurement(
    val id: Long,
    val name: String,
    val description: String?,
    val time: Long,
    val typeCode: Int,
    val latitude: Double,
    val longitude: Double,
    val zoomLevel: Int,
    val points: List<AGeoPoint>
) {
    enum class Type(val code: Int) { PATH(0), AREA(1) }
}
