package geom

import com.miberen.mapapp.model.AGeoPoint

/**
 * A drawn shape: an open line or a closed polygon through [points].
 */
class Shape(val type: Type, val points: List<AGeoPoint>) {
    enum class Type { LINE, POLYGON }
}
