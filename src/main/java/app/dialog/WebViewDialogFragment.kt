/*
 * Fills a confirmation dialog's body with a WebView whose content comes from the arguments bundle.
 * Inline HTML under msg_html takes precedence over a URL under msg_href. When red_link_click is
 * true, link taps go to the hosting activity, if it implements WebViewClickListener, instead of
 * loading in the view.
 */
package app.dialog

import android.app.AlertDialog
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

class WebViewDialogFragment : ConfirmDialogFragment() {

    interface WebViewClickListener {
        fun onUrlClicked(info: String)
    }

    override fun configureDialog(args: Bundle?, builder: AlertDialog.Builder) {
        val webView = WebView(requireActivity())

        builder.setView(webView)

        args?.let { b ->
            if (b.containsKey("red_link_click") && b.getBoolean("red_link_click")) {
                webView.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView, urlString: String): Boolean {
                        // Returning true consumes the navigation; false lets the WebView load the
                        // URL itself, which happens whenever the activity is not a listener.
                        if (activity is WebViewClickListener) {
                            (activity as WebViewClickListener).onUrlClicked(urlString)
                            return true
                        }
                        return false
                    }
                }
            }

            if (b.containsKey("msg_html")) {
                b.getString("msg_html")?.also { html ->
                    webView.loadData(html, "text/html", "utf-8")
                }
            } else if (b.containsKey("msg_href")) {
                b.getString("msg_href")?.also { url ->
                    webView.loadUrl(url)
                }
            }
        }
    }

    companion object {}

}
