package app.coords

/**
 * Tests of bits in an int of flags.
 */
object BitFlags {

    /** Whether any bit of [mask] is set in [value]; e.g. 384 matches a value with 128 or 256 set. */
    fun hasFlagSet(value: Int, mask: Int): Boolean = (value and mask) != 0
}
