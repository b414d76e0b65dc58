/*
 * Reduces a list of points in two passes. The first pass keeps a point only once it lies at least
 * the tolerance away from the last kept point. The second pass recursively splits the survivors at
 * their farthest point and marks which ones stay. Points are typed Any? and are touched only
 * through the VectorOps passed in, so the list elements must match the type its casts expect.
 * simplify owns the working list and the DELETE/KEEP flag array; simplifySegment only writes KEEP
 * into that array, and simplify reads the flags afterwards to build the result.
 */
package app.coords

import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.TrackPoint
import geo.AltitudePoint

/**
 * Ramer-Douglas-Peucker algorithm.
 *
 */
class LineSimplifier(dProvider: VectorOps, private val fillValue: Any?) {

    /**
     * Vector arithmetic the simplifier relies on: distanceSquared is compared against squared
     * tolerances, while subtract, scale and dot are used only to project a point onto a segment.
     */
    interface VectorOps {
        fun subtract(o1: Any?, o2: Any?): Any
        fun distanceSquared(o1: Any?, o2: Any?): Double
        fun scale(o: Any?, s: Double): Any
        fun dot(o1: Any?, o2: Any?): Double

        /**
         * Casts both arguments to AGeoPoint and delegates to its own arithmetic, so any other
         * element type throws ClassCastException.
         */
        class GeoPointVectorOps : VectorOps {
            private val calc = GeoCalculator()

            override fun subtract(o1: Any?, o2: Any?): AGeoPoint {
                return differenceOf(o1 as AGeoPoint, o2 as AGeoPoint)
            }

            override fun distanceSquared(o1: Any?, o2: Any?): Double {
                return squaredDistance(o1 as AGeoPoint, o2 as AGeoPoint)
            }

            override fun dot(o1: Any?, o2: Any?): Double {
                return dotProduct(o1 as AGeoPoint, o2 as AGeoPoint)
            }

            override fun scale(o: Any?, s: Double): AGeoPoint {
                return scaledPoint(o as AGeoPoint, s)
            }

            /**
             * Squares the value from calc.distance, so a distance of 3 gives 9.
             */
            fun squaredDistance(o1: AGeoPoint, o2: AGeoPoint): Double {
                val v = calc.distance(o1, o2)

                return v * v
            }

            fun dotProduct(o1: AGeoPoint, o2: AGeoPoint): Double {
                return o1.dot(o2)
            }

            fun differenceOf(o1: AGeoPoint, o2: AGeoPoint): AGeoPoint {
                return o1.subtract(o2)
            }

            fun scaledPoint(v: AGeoPoint, s: Double): AGeoPoint {
                return v.scale(s)
            }
        }

        class TrackPointVectorOps : VectorOps {
            private val calc = GeoCalculator()

            override fun subtract(o1: Any?, o2: Any?): TrackPoint {
                return differenceOf(o1 as TrackPoint, o2 as TrackPoint)
            }

            override fun distanceSquared(o1: Any?, o2: Any?): Double {
                return squaredDistance(o1 as TrackPoint, o2 as TrackPoint)
            }

            override fun dot(o1: Any?, o2: Any?): Double {
                return dotProduct(o1 as TrackPoint, o2 as TrackPoint)
            }

            override fun scale(o: Any?, s: Double): TrackPoint {
                return scaledPoint(o as TrackPoint, s)
            }

            fun squaredDistance(o1: TrackPoint, o2: TrackPoint): Double {
                val v = calc.distance(o1, o2)

                return v * v
            }

            fun dotProduct(o1: TrackPoint, o2: TrackPoint): Double {
                return o1.dot(o2)
            }

            fun differenceOf(o1: TrackPoint, o2: TrackPoint): TrackPoint {
                return o1.subtract(o2)
            }

            fun scaledPoint(v: TrackPoint, s: Double): TrackPoint {
                return v.scale(s)
            }
        }

        /**
         * Reads only latitude and longitude, so altitude has no effect. subtract and scale return
         * new AGeoPoint values, and dot is the plain 2D dot product of those two fields.
         */
        class TrackSampleVectorOps : VectorOps {
            private val calc = GeoCalculator()

            override fun subtract(o1: Any?, o2: Any?): AGeoPoint {
                return differenceOf(o1 as AltitudePoint, o2 as AltitudePoint)
            }

            override fun distanceSquared(o1: Any?, o2: Any?): Double {
                return squaredDistance(o1 as AltitudePoint, o2 as AltitudePoint)
            }

            override fun dot(o1: Any?, o2: Any?): Double {
                return dotProduct(o1 as AltitudePoint, o2 as AltitudePoint)
            }

            override fun scale(o: Any?, s: Double): AGeoPoint {
                return scaledPoint(o as AltitudePoint, s)
            }

            fun squaredDistance(o1: AltitudePoint, o2: AltitudePoint): Double {
                val v = calc.distance(o1, o2)

                return v * v
            }

            fun dotProduct(o1: AltitudePoint, o2: AltitudePoint): Double {
                return o1.latitude * o2.latitude + o1.longitude * o2.longitude
            }

            fun differenceOf(o1: AltitudePoint, o2: AltitudePoint): AGeoPoint {
                return AGeoPoint(o1.latitude - o2.latitude, o1.longitude - o2.longitude)
            }

            fun scaledPoint(v: AltitudePoint, s: Double): AGeoPoint {
                return AGeoPoint(v.latitude * s, v.longitude * s)
            }
        }
    }

    private val ops: VectorOps = dProvider

    /**
     * Create a list of size `len` filled with the `fillValue`.
     *
     * @param len the size of the list to create.
     * @return an `ArrayList` with size `len` where each entry is the `fillValue`.
     */
    private fun createFilled(len: Int): ArrayList<Any?> {
        // The list is filled rather than just sized because simplify writes by index with temp[i]
        // = ..., and ArrayList.set throws for an index at or past the current size.
        val l = ArrayList<Any?>(len)
        repeat(len) {
            l.add(fillValue)
        }

        return l
    }

    /**
     * Finds the interior point between start and end that lies farthest from the start–end
     * segment. If it is more than sqError away, it is flagged KEEP and both halves are searched
     * again, sharing that point as an endpoint. The outer endpoints are flagged by the caller.
     */
    private fun simplifySegment(
        sqError: Float,
        array: List<Any?>, start: Int, end: Int, deletions: IntArray
    ) {
        val noDeleteStart = start + 1

        // Adjacent indices have no interior point, e.g. start 2 and end 3 give noDeleteStart 3, so
        // the recursion stops here.
        if (end <= noDeleteStart) return

        var maxIndex = start
        var maxDistance = 0.0

        val line = ops.subtract(array[end], array[start])
        // c1 / lineLengthSq is the position of a point's projection along the segment: 0 at start
        // and 1 at end.
        val lineLengthSq = ops.dot(line, line)

        for (i in noDeleteStart until end) {
            val v1 = ops.subtract(array[i], array[start])
            val c1 = ops.dot(v1, line)

            // c1 <= 0 means the point projects before start and c1 >= lineLengthSq means past end,
            // so the distance is measured to that endpoint; otherwise it is measured to the
            // projection. Example: line (4,0) and point offset (2,3) give c1 8 and lineLengthSq
            // 16, so t is 0.5 and the projection is start + (2,0).
            val opSquared = when {
                c1 <= 0.0 -> ops.distanceSquared(array[i], array[start])
                lineLengthSq <= c1 -> ops.distanceSquared(array[i], array[end])
                else -> {
                    // projection of the point onto the segment
                    val pb = ops.scale(line, -(c1 / lineLengthSq))
                    // Subtracting the line scaled by −t is the same as adding line × t to the
                    // start point.
                    ops.distanceSquared(array[i], ops.subtract(array[start], pb))
                }
            }

            // Only a strictly larger distance replaces the current maximum, so ties keep the
            // earlier index.
            if (!(opSquared <= maxDistance)) {
                maxIndex = i
                maxDistance = opSquared
            }
        }

        // Squaring sqError puts it in the units of distanceSquared. For example, sqError 2 keeps
        // only points more than 2 away (squared distance above 4).
        val sqToleranceDistanceThreshold = sqError * sqError

        //max error found => beyond threshold
        if (maxDistance > sqToleranceDistanceThreshold) {
            // If no interior point exceeds the threshold, all of them stay DELETE and the segment
            // is reduced to its two endpoints.
            deletions[maxIndex] = KEEP
            simplifySegment(sqError, array, start, maxIndex, deletions)
            simplifySegment(sqError, array, maxIndex, end, deletions)
        }
    }

    /**
     * Returns a new list, except when input is null (empty list) or has fewer than two points (the
     * input itself is returned).
     */
    fun simplify(sqError: Float, input: List<Any?>?): ArrayList<Any?> {
        if (input == null) return ArrayList<Any?>()

        val len = input.size

        if (len < 2) return input as ArrayList<Any?>

        val sqDelta = sqError * sqError

        val temp = createFilled(len)
        // Sized to the whole input, but only the first tptr entries, which index into temp, are
        // ever used.
        val deletions = IntArray(len)
        val result = ArrayList<Any?>()

        // Turn all indices off
        for (i in 0 until len) {
            deletions[i] = DELETE
        }

        // hptr scans the input, to is the input index of the last kept point, and tptr is the next
        // free slot in temp.
        var hptr = 1 // input pointer
        var to = 0
        var tptr = 1 // temp pointer

        temp[0] = input[to]

        while (hptr < len) {
            //find last point within sq delta error threshold, n leaves out of tolerance margin
            if (ops.distanceSquared(input[hptr], input[to]) < sqDelta) {
                hptr++
            } else {
                //outside margin
                temp[tptr] = input[hptr]
                to = hptr
                hptr++
                tptr++
            }
        }

        //if the last input point was not taken over, append it
        if (to < len - 1) {
            temp[tptr] = input[len - 1]
            tptr++
        }

        // Mark first and last points
        deletions[0] = KEEP
        // tptr - 1 is the last filled slot of temp; for two close input points, tptr is 2 here.
        deletions[tptr - 1] = KEEP

        // Delegate the bulk of the algorithmic work...
        simplifySegment(sqError, temp, 0, tptr - 1, deletions)

        // Read through the flags and copy a new array out
        for (i in 0 until tptr) {
            if (deletions[i] == KEEP) {
                result.add(temp[i])
            }
        }

        return result
    }

    companion object {
        private const val DELETE = 0
        private const val KEEP = 1
    }
}
