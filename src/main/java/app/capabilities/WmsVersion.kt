package app.capabilities

/** A version of the OGC Web Map Service; its text (toString) is the VERSION value. */
enum class WmsVersion(private val text: String) {
    V1_1_1("1.1.1"),
    V1_3_0("1.3.0");

    override fun toString() = text

    companion object {
        /** The version written as [text], e.g. "1.3.0". */
        fun from(text: String): WmsVersion = values().first { it.text == text.trim() }
    }
}
