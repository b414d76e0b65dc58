package marker

import com.miberen.mapapp.model.AGeoPoint

/**
 * A point of a layer found under a touch: the [point], its [index] in the layer's list and the
 * touched screen position ([x], [y]).
 */
class HitResult(val point: AGeoPoint) {
    var index = -1
    var x = 0
    var y = 0
}
