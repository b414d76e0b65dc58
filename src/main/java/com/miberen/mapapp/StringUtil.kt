package com.miberen.mapapp

/**
 * Helpers for texts.
 */
object StringUtil {

    /**
     * The parts (texts, or values as their [toString] gives them) one after the other, e.g.
     * concat("1", " / ", "2") gives "1 / 2"; null parts are left out.
     */
    fun concat(vararg parts: Any?): String {
        val sb = StringBuilder()
        for (p in parts) if (p != null) sb.append(p)
        return sb.toString()
    }
}
