package com.miberen.mapapp

/** The constants of this release. */
object ReleaseConfig {
    /** This build sells through Google Play (Play Billing). */
    @JvmStatic
    fun targetMarket(): TargetMarket = TargetMarket.GOOGLE
}
