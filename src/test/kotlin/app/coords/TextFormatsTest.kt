/*
 * Checks Iso8601Utils, the escaping of XmlBuilder and Md5Hasher on fixed inputs.
 */
package app.coords

import org.junit.Assert.assertEquals
import org.junit.Test

class TextFormatsTest {

    @Test
    fun iso8601FormatsUtcAndParsesFractions() {
        assertEquals("2024-03-01T12:30:05Z", Iso8601Utils.format(1709296205000L))
        // The parsed time equals the whole second, so the .123 fraction is read but not kept.
        assertEquals(1709296205000L, Iso8601Utils.parse("2024-03-01T12:30:05.123Z").time)
    }

    @Test
    fun xmlBuilderEscapesText() {
        // The text is trimmed, and & is escaped even where it already starts an entity.
        assertEquals("<name>a &lt; b &amp;amp; c</name>\n", XmlBuilder.instance.textElement("name", XmlBuilder.escapeXml(" a < b &amp; c ")))
        assertEquals("", XmlBuilder.textElement("name", "  "))
        assertEquals("", XmlBuilder.escapeXml(null))
    }

    @Test
    fun md5IsHex() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Hasher.md5("abc"))
    }
}
