/*
 * Base for importers of XML files: a subclass supplies a SAX handler that is given the listeners,
 * and readStream runs that handler over the whole stream.
 */
package app.export

import android.content.Context
import app.coords.LogUtil
import java.io.IOException
import java.io.InputStream
import javax.xml.parsers.ParserConfigurationException
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

internal abstract class XmlImporter : StreamImporter() {

    abstract fun createHandler(trackListener: TrackListener, importListener: ImportListener?): DefaultHandler?

    @Throws(IOException::class, SAXException::class)
    override fun readStream(ctx: Context, dCol: TrackListener, stream: InputStream?, importListener: ImportListener?) {
        // Only a parser configuration failure is caught and logged, leaving nothing imported; SAX
        // and IO errors, including a feature the parser does not recognize, reach the caller.
        try {
            val spf = SAXParserFactory.newInstance()
            // imported files must not pull in external entities
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false)
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            val sp = spf.newSAXParser()
            val handler = createHandler(dCol, importListener)
            sp.parse(stream, handler)
        } catch (e1: ParserConfigurationException) {
            LogUtil.logException(e1)
        }
    }
}
