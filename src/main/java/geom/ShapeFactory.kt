/*
 * Wraps measured points in open line or closed polygon shapes.
 */
package geom

import android.content.Context
import com.miberen.mapapp.model.AGeoPoint

/**
 * Makes [Shape]s from measured points.
 */
object ShapeFactory {
    /**
     * The points are copied into a new list, so later changes to the caller's list do not alter
     * the shape.
     */
    fun line(ctx: Context, points: List<AGeoPoint>): Shape = Shape(Shape.Type.LINE, ArrayList(points))

    fun polygon(ctx: Context, points: List<AGeoPoint>): Shape = Shape(Shape.Type.POLYGON, ArrayList(points))
}
