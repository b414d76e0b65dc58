package com.miberen.mapapp

/**
 * Helpers for texts.
 */
object StringUtil {

    /** The parts one after the other, e.g. concat("1", " / ", "2") gives "1 / 2". */
    fun concat(vararg parts: CharSequence?): String {
        val sb = StringBuilder()
        for (p in parts) if (p != null) sb.append(p)
        return sb.toString()
    }
}
