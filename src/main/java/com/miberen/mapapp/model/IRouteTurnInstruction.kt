package com.miberen.mapapp.model

import android.os.Parcelable

interface IRouteTurnInstruction : Parcelable {

    fun getTurnType(): RouteInstruction.TurnType

    fun getAngle(): Double

}
