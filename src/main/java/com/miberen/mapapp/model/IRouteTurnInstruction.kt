/*
 * Declares a parcelable turn instruction exposing its turn type and an angle.
 */
package com.miberen.mapapp.model

import android.os.Parcelable

interface IRouteTurnInstruction : Parcelable {

    val turnType: RouteInstruction.TurnType

    val angle: Double

}
