package com.miberen.mapapp

/** The store a build is made for. */
enum class TargetMarket { AMAZON, GOOGLE }
