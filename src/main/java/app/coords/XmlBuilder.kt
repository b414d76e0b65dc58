package app.coords

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URL
import java.util.regex.Pattern

/**
 * XML utils.
 *
 */
object XmlBuilder {

    /** The builder, for callers that reach it as XmlBuilder.instance. */
    val instance get() = this

    /**
     * create an open tag
     *
     * @param nn the tag name without the "&lt;" and "&gt;"
     * @return a string formatted like "&lt;tag&gt;"
     */
    fun openTag(nn: String): String {
        val sb = StringBuilder()
        sb.append("<").append(nn).append(">")
        return sb.toString()
    }

    /**
     * create an open tag with a line break at the end
     *
     * @param nn the tag name without the "&lt;" and "&gt;"
     * @return a string formatted like "&lt;tag&gt;\n"
     */
    fun openTagLine(nn: String): String {
        val sb = StringBuilder()
        sb.append("<").append(nn).append(">\n")
        return sb.toString()
    }

    /**
     * Escape XML.
     *
     * @param s string with potential chars for XML that need to be escaped
     * @return 's' with escaped XML chars
     */
    fun escapeXml(s: String?): String {
        // A null input yields an empty string rather than the text "null".
        if (s == null) return ""

        var r = s
        // '&' must be replaced first; done later, it would re-escape the '&' of "&lt;" and "&gt;"
        // into "&amp;lt;" and "&amp;gt;". Only '&', '<' and '>' are replaced; quotes pass through
        // unchanged.
        if (r.indexOf('&') != -1) {
            r = r.replace("&", "&amp;")
        }
        if (r.indexOf('<') != -1) {
            r = r.replace("<", "&lt;")
        }
        if (r.indexOf('>') != -1) {
            r = r.replace(">", "&gt;")
        }
        return r
    }

    /**
     * @param nn the tag name without the angle brackets
     * @return a closing tag (with a line break at the end)
     */
    fun closeTag(nn: String): String {
        return "</$nn>\n"
    }

    /**
     * Create an open tag with an attribute
     *
     * @param nn the tag name without the "&lt;" and "&gt;"
     * @param attrName the attributes name
     * @param attrVal the attributes value (not escaped)
     * @return a string formatted like "&lt;tag attrName="attrVal"&gt;\n"
     */
    fun openTagWithAttr(nn: String, attrName: String, attrVal: String): String {
        return "<$nn $attrName=\"$attrVal\">\n"
    }

    /**
     * Create an open element with attributes
     *
     * @param nn the tag name without the angle brackets
     * @param attrName the attribute names
     * @param attrVal the attribute values
     * @return a string formatted like "&lt;tag attrName[0]="attrVal[0]" attrName[1]="attrVal[1]"&gt;\n"
     */
    fun openTagWithAttrs(nn: String, attrName: Array<String>, attrVal: Array<String>): String {
        return buildElement(nn, attrName, attrVal, false)
    }
    /**
     *  Build an element
     *
     * @param name tag name without the angle brackets
     * @param attrNames the attribute names
     * @param attrVals the attribute values
     * @return a tag string with attributes like "&lt;tag attrName="attrVal"&gt;\n" or an self-closing tag string (with "/") if 'closeTag' is
     * set to true
     */
    private fun buildElement(
        name: String,
        attrNames: Array<String>,
        attrVals: Array<String>,
        closeTag: Boolean
    ): String {
        // Mismatched lengths throw IllegalArgumentException before anything is built.
        require(attrNames.size == attrVals.size) { "attribute names and values must have the same length." }

        val sb = StringBuilder()
        sb.append("<").append(name)
        for (i in attrNames.indices) {
            // Values are appended as given, so callers must escape them first.
            sb.append(" ").append(attrNames[i]).append("=\"").append(attrVals[i]).append("\"")
        }
        // With closeTag set the result looks like "<a x=\"1\" />\n".
        if (closeTag) {
            sb.append(" /")
        }
        sb.append(">\n")
        return sb.toString()
    }

    /**
     * Create an empty element with attributes, self-closing.
     *
     * @param nn the tag name without the angle brackets
     * @param attrName the attribute names
     * @param attrVal the attribute values
     * @return a string formatted like "&lt;tag attrName="attrVal" /&gt;"
     */
    fun emptyElement(nn: String, attrName: Array<String>, attrVal: Array<String>): String {
        return buildElement(nn, attrName, attrVal, true)
    }

    /**
     * Build an text element with the given name and text.
     *
     * @param nn the tag name without angle brackets
     * @param text the element's text
     * @return the textual representation of that element with closing tag.
     */
    fun textElement(nn: String, text: String?): String {
        // Null, empty or whitespace-only text produces "" so no element is emitted at all. Other
        // text is trimmed but not escaped.
        if (text == null || text.trim().isEmpty()) {
            return ""
        }
        val sb = StringBuilder()
        sb.append("<").append(nn).append(">")
        sb.append(text.trim())
        sb.append("</").append(nn).append(">\n")
        return sb.toString()
    }

    /**
     * Build a floating point element.
     *
     * @param nn the name of the tag, without the angle brackets
     * @param float the float value
     * @return the textual representation of the float element with closing tag.
     */
    fun floatElement(nn: String, float: Float): String {
        // Uses Float.toString, so 1.5f gives "<v>1.5</v>\n" and very large or small values come
        // out in exponent form such as "1.0E10".
        return textElement(nn, float.toString())
    }

    /**
     * Try to detect the encoding from the given input stream.
     *
     * @param inStream the input stream.
     * @return the encoding (never empty or null)
     */
    fun detectEncoding(inStream: InputStream): String {
        // Matches a double-quoted run of letters, digits, spaces, dots, underscores and hyphens, e.g.
        // ISO-8859-1 from encoding="ISO-8859-1".
        val pattern = Pattern.compile("\"([A-Za-z0-9 ._-]+)\"") //TODO this might be mislead by CDATA content
        var encoding: String? = null

        // The declaration is ASCII, so the default charset is enough to read it. Closing the
        // reader also closes inStream, so the caller cannot reuse it.
        BufferedReader(InputStreamReader(inStream)).use { br ->
            for (line in br.lineSequence()) {
                if (line.indexOf("<?xml") != -1) {
                    val idx = line.indexOf("encoding=")
                    if (idx != -1) {
                        pattern.matcher(line)
                        val m = pattern.matcher(line)

                        // Searching from "encoding=" skips earlier quoted values: <?xml
                        // version="1.0" encoding="UTF-8"?> yields UTF-8, not 1.0.
                        if (m.find(idx)) {
                            encoding = m.group(1)
                            break
                        }
                    }
                }
            }
        }
        // Falls back to utf-8 when no declaration or no quoted value is found, so the result is
        // never null.
        return encoding ?: "utf-8"
    }

    /**
     * Try to detect the encoding from the given [URL].
     *
     * @param url the [URL]
     * @return the encoding (never empty or null)
     */
    @Throws(IOException::class)
    fun detectEncodingFromUrl(url: URL): String {
        // The stream is closed by detectEncoding.
        val inStream = url.openStream() as InputStream
        return detectEncoding(inStream)
    }
}
