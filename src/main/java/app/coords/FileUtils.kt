package app.coords

/**
 * File name helpers.
 */
object FileUtils {

    /** Characters that some file systems do not allow in a file name. */
    private val ILLEGAL_CHARS = Regex("[\\\\/:*?\"<>|\\p{Cntrl}]")

    /**
     * The extension of the last part of [path], without the dot: "kml" for "/a/track.kml"; null
     * for no path or a name without extension, such as "track", ".hidden" or "track.".
     */
    fun fileExtension(path: String?): String? {
        val name = path?.substringAfterLast('/') ?: return null
        val dot = name.lastIndexOf('.')
        return if (dot > 0 && dot < name.length - 1) name.substring(dot + 1) else null
    }

    /**
     * [name] made usable as a file name: characters that file systems reject become '_', and
     * surrounding blanks are dropped. For example "a/b: c?" becomes "a_b_ c_".
     */
    fun toProperFileName(name: String): String = name.trim().replace(ILLEGAL_CHARS, "_")
}
