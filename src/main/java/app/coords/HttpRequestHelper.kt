package app.coords

import java.io.IOException
import com.miberen.mapapp.HostSettings
import java.net.HttpURLConnection
import java.net.URL

/**
 * Plain HTTP GET requests, and helpers for the query part of URLs.
 */
class HttpRequestHelper {

    /** The outcome of a request. */
    class Response(private val text: String?) {
        /** The body of a successful (2xx) response; null after an error status or a failure. */
        fun body(): String? = text
    }

    /**
     * GETs [url] with the given timeouts (ms) and reads the body as UTF-8. An error status or an
     * I/O failure is logged and gives a [Response] without body; it does not throw.
     */
    fun fetch(url: String, connectTimeout: Int = CONNECT_TIMEOUT_MS, readTimeout: Int = READ_TIMEOUT_MS): Response {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(HostSettings.resolve(url)).openConnection() as HttpURLConnection
            conn.connectTimeout = connectTimeout
            conn.readTimeout = readTimeout
            val code = conn.responseCode
            if (code in 200..299) {
                Response(conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
            } else {
                LogUtil.warn("HTTP $code for $url")
                Response(null)
            }
        } catch (e: IOException) {
            LogUtil.logException(e)
            Response(null)
        } finally {
            conn?.disconnect()
        }
    }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 10000
        private const val READ_TIMEOUT_MS = 30000

        /**
         * Appends the separator before a further query parameter: '?' when [url] has no query
         * yet, '&' unless it already ends with '?' or '&'.
         */
        fun appendSeparator(url: StringBuilder) {
            if (url.indexOf("?") < 0) {
                url.append('?')
            } else if (!url.endsWith("?") && !url.endsWith("&")) {
                url.append('&')
            }
        }

        /**
         * Whether the query of [url] has the parameter [name]. Names are compared ignoring case,
         * as OGC services (WMS) read them.
         */
        fun hasParam(url: String, name: String): Boolean {
            val query = url.substringAfter('?', "")
            return query.split('&').any { it.substringBefore('=').equals(name, ignoreCase = true) }
        }
    }
}
