package app.coords

/**
 * Basic Markdown builder.
 *
 */
class MarkdownBuilder {
    private val buffer: StringBuilder = StringBuilder()

    /**
     * Add a heading.
     *
     * @param title the heading.
     * @param level the level (aka Markdown char '#' repeated 'level' times)
     */
    fun addHeading(title: String, level: Int = 1) {
        // Level 2 gives "## Title\n".
        buffer.append("#".repeat(level)).append(" ").append(title).append("\n")
    }

    /**
     * Add a paragraph.
     *
     * @param para the paragraph's content
     */
    fun addParagraph(para: String) {
        // Ends with a single newline, so consecutive paragraphs without a blank line between them
        // render as one in Markdown.
        buffer.append(para).append("\n")
    }

    override fun toString(): String {
        return buffer.toString()
    }
}
