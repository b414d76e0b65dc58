package com.miberen.mapapp

/**
 * Told the problems met while a layer is set up, to show them to the user.
 */
fun interface ErrorReporter {
    fun report(title: String, msg: String)
}
