/*
 * Picks a drawable resource id for each of six icon kinds from one integer flags value. Each
 * function runs BitFlags.hasFlagSet against fixed numbers in a set order and returns the icon for
 * the first test that passes, or that kind's default icon. unitIcon is the only one that needs a
 * Context, which it uses to read a unit setting from TrackManager when no flag test passes.
 */
package com.miberen.mapapp

import android.content.Context
import app.coords.BitFlags
import app.routes.TrackManager

object FlagIconMapper {

    /**
     * When both tests pass, the earlier branch wins: a value passing the checks for 16 and 512
     * gets icTypeFlag16. The other functions follow the same first-match rule.
     */
    fun typeIcon(flags: Int): Int {
        return when {
            BitFlags.hasFlagSet(flags, 16) -> DrawableIds.icTypeFlag16
            BitFlags.hasFlagSet(flags, 512) -> DrawableIds.icTypeFlag512
            else -> DrawableIds.icTypeDefault
        }
    }

    fun sourceIcon(flags: Int): Int {
        return when {
            BitFlags.hasFlagSet(flags, 4) -> DrawableIds.icSourceFlag4
            BitFlags.hasFlagSet(flags, 4096) -> DrawableIds.icSourceFlag4096
            else -> DrawableIds.icSourceDefault
        }
    }

    fun statusIcon(flags: Int): Int {
        return when {
            BitFlags.hasFlagSet(flags, 112) -> DrawableIds.icStatusFlag112
            BitFlags.hasFlagSet(flags, 3584) -> DrawableIds.icStatusFlag3584
            else -> DrawableIds.icStatusDefault
        }
    }

    fun priorityIcon(flags: Int): Int {
        return when {
            BitFlags.hasFlagSet(flags, 32) -> DrawableIds.icPriorityFlag32
            BitFlags.hasFlagSet(flags, 512) -> DrawableIds.icPriorityFlag512
            else -> DrawableIds.icPriorityDefault
        }
    }

    fun levelIcon(flags: Int): Int {
        return when {
            BitFlags.hasFlagSet(flags, 32) -> DrawableIds.icLevelFlag32
            BitFlags.hasFlagSet(flags, 1024) -> DrawableIds.icLevelFlag1024
            else -> DrawableIds.icLevelDefault
        }
    }

    fun unitIcon(ctx: Context, flags: Int): Int {
        return when {
            BitFlags.hasFlagSet(flags, 2) -> DrawableIds.icUnitFlag2
            BitFlags.hasFlagSet(flags, 256) -> DrawableIds.icUnitFlag256
            BitFlags.hasFlagSet(flags, 128) -> DrawableIds.icUnitFlag128
            else -> {
                // This fallback runs only when none of the three flag tests pass, so TrackManager
                // is consulted only then.
                val unitProv = TrackManager.getInstance(ctx)
                if (unitProv.isAlternateUnit()) DrawableIds.icUnitAlternate else DrawableIds.icUnitDefault
            }
        }
    }
}
