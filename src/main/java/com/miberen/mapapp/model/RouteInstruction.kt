/*
 * Holds one turn instruction of a route (turn type, angle, heading, distance, timing and its place
 * by segment and point index) and writes it to and reads it from an Android Parcel. The secondary
 * constructor reads the fields in exactly the order writeToParcel writes them, with the turn type
 * carried as its enum ordinal. The nested CREATOR rebuilds instances through that constructor.
 * TurnType.getLabel maps some of the turn types to localized strings.
 */
package com.miberen.mapapp.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.miberen.mapapp.StringIds
import util.ParcelUtil

/**
 * A route instruction
 *
 */
class RouteInstruction() : IRouteTurnInstruction {

    var time: Long = 0

    var text: String? = null
    var heading: Double = 0.0

    /** Length (m) of the part of the route this instruction leads along. */
    var distance: Double = 0.0
    var elapsed: Long = 0
    var segmentIndex: Int = -1
    var pointIndex: Int = -1

    var exitNumber: Int = 0

    override var angle: Double = 0.0

    override var turnType: TurnType = TurnType.Undefined

    var announced: Boolean = false

    /**
     * Reads the fields in the same order writeToParcel writes them. Any field that is added,
     * removed or moved must change in both methods together, or every later value is read from the
     * wrong bytes.
     */
    constructor(p: Parcel) : this() {
        time = p.readLong()
        text = p.readString()
        heading = p.readDouble()
        elapsed = p.readLong()
        segmentIndex = p.readInt()
        pointIndex = p.readInt()
        // The turn type travels as its ordinal, not its code. Reordering or inserting TurnType
        // constants therefore changes what stored parcels decode to. An ordinal past the last
        // constant throws ArrayIndexOutOfBoundsException.
        turnType = TurnType.values()[p.readInt()]
        exitNumber = p.readInt()
        angle = p.readDouble()
        // Must stay paired with ParcelUtil.writeBoolean, because the boolean's encoding is defined
        // by that helper.
        announced = ParcelUtil.readBoolean(p)
        distance = p.readDouble()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(time)
        dest.writeString(text)
        dest.writeDouble(heading)
        dest.writeLong(elapsed)
        dest.writeInt(segmentIndex)
        dest.writeInt(pointIndex)
        // For example, TurnRight is written as 7 and read back as values()[7]. With the current
        // declaration order each ordinal equals the constant's code.
        dest.writeInt(turnType.ordinal)
        dest.writeInt(exitNumber)
        dest.writeDouble(angle)
        ParcelUtil.writeBoolean(dest, announced)
        dest.writeDouble(distance)
    }

    enum class TurnType(private val code: Int) {
        Undefined(0),
        Continue(1),
        TurnSlightLeft(2),
        TurnLeft(3),
        TurnSharpLeft(4),
        KeepLeft(5),
        TurnSlightRight(6),
        TurnRight(7),
        TurnSharpRight(8),
        KeepRight(9),
        ViaReached(10),
        UseRoundabout(11),
        UseRoundaboutLeft(12),
        UTurn(13),
        UTurnRight(14),
        Finish(15),
        Depart(16),
        HeadNorth(17),
        HeadEast(18),
        HeadSouth(19),
        HeadWest(20),
        OffRoute(21);

        /**
         * Returns null for the turn types not listed here, such as Depart, UTurn,
         * UseRoundaboutLeft, the Head directions and OffRoute. The return inside the else branch
         * leaves the method before getString is called.
         */
        fun getLabel(ctx: Context): String? {
            val id = when(this) {
                TurnLeft -> StringIds.turnLeftLabel
                TurnRight -> StringIds.turnRightLabel
                TurnSharpLeft -> StringIds.turnSharpLeftLabel
                TurnSharpRight -> StringIds.turnSharpRightLabel
                TurnSlightLeft -> StringIds.turnSlightLeftLabel
                TurnSlightRight -> StringIds.turnSlightRightLabel
                Continue -> StringIds.continueLabel
                UseRoundabout -> StringIds.useRoundaboutLabel
                Finish -> StringIds.finishLabel
                ViaReached -> StringIds.viaReachedLabel
                KeepLeft -> StringIds.keepLeftLabel
                KeepRight -> StringIds.keepRightLabel
                else -> return null
            }

            return ctx.getString(id)
        }

        companion object
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RouteInstruction> =
            object : Parcelable.Creator<RouteInstruction> {
                override fun createFromParcel(p: Parcel): RouteInstruction {
                    return RouteInstruction(p)
                }

                override fun newArray(size: Int): Array<RouteInstruction?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
