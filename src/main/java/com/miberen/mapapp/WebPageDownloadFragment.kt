/*
 * Shows a web page in a WebView and turns loads of links ending in a configured suffix into a
 * confirmed file download. Arguments read in onCreate set the page, target folder, file name,
 * suffix and whether a back menu item appears. A matching link goes to startDownload, which
 * fetches the content length in the background and shows a confirmation dialog. Its positive
 * result arrives in onDialogResult, which asks for storage permission on Android 9 and lower
 * before enqueueDownload hands an ARequest to Downloader and shows progress or an error.
 * downloadUrl carries the chosen link across these steps.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.coords.DialogHelper
import app.coords.LogUtil
import app.coords.UnitFormatter
import app.dialog.ConfirmDialogFragment
import com.miberen.mapapp.download.ARequest
import com.miberen.mapapp.download.DownloadDialogFragment
import com.miberen.mapapp.download.Downloader
import res.CommonStrings
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fragment to handle links to download files.
 *
 */
class WebPageDownloadFragment : Fragment(), ConfirmDialogFragment.ConfirmDialogListener {

    private var pageUrl: String? = null
    /**
     * Set by startDownload and read later by enqueueDownload and getDownloadUri, possibly after a
     * permission request has come back.
     */
    private var downloadUrl: String? = null
    private var downloadName: String? = null
    private lateinit var webView: WebView

    private var downloadDir: File? = null
    /**
     * Stays empty when the argument is absent and is passed to ARequest as it is.
     */
    private var contentTypeId = ""
    /**
     * File suffix from "dl.fext". While it is null no link is intercepted, so every link loads in
     * the WebView.
     */
    private var linkFilter: String? = null

    private var mimeType: String? = null

    private var showGoBack: Boolean = false
    /**
     * Recomputed after each page load and read in onPrepareOptionsMenu to enable the back item.
     */
    private var canGoBack: Boolean = false

    override fun onNeutralButtonClicked(actionCode: Int) {
    }

    override fun onDialogCancelled(actionCode: Int) {
    }

    /**
     * actionCode is not checked. On API 28 and lower, writing to external storage needs the
     * runtime permission; if it is missing, onRequestPermissionsResult resumes the enqueue once
     * the permission is granted.
     */
    override fun onDialogResult(actionCode: Int, returnData: Intent?) {

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_PERM_WRITE_EXTERNAL_STORAGE)
            } else {
                enqueueDownload()
            }
        } else {
            enqueueDownload()
        }
    }

    override fun onDialogDismissed(actionCode: Int, returnData: Intent?) {
    }

    private fun getDownloadUri(ctx: Context): Uri {
        val dir = downloadDir ?: CacheDirProvider.getDefaultDownloadDir(ctx)
        val name = downloadName ?: downloadUrl!!.let { url ->
            val idx = url.lastIndexOf("/").let { if (it == -1) -1 else it + 1 }
            if (idx != -1) url.substring(idx) else url
        }

        return Uri.fromFile(File(dir, name))
    }

    /**
     * Asks the user to confirm the download of the file at the given url.
     */
    private fun startDownload(msg: String) {
        // Stored before the dialog so that enqueueDownload can find it after the user confirms.
        this.downloadUrl = msg

        CoroutineScope(Dispatchers.Main).launch {
            // The connection runs on the IO dispatcher, and the dialog is then built back on Main.
            val length = withContext(Dispatchers.IO) {
                try {
                    val url = URL(HostSettings.resolve(msg))
                    val conn = url.openConnection()
                    try {
                        conn.connect()
                        // contentLength is -1 when the server sends no length. Any exception also
                        // yields -1, which leaves the size out of the message.
                        conn.contentLength
                    } finally {
                        (conn as? HttpURLConnection)?.disconnect()
                    }
                } catch (e: Exception) {
                    LogUtil.logException(e)
                    -1
                }
            }

            // A null context means the fragment was detached while the request ran, and then no
            // dialog is shown.
            context?.let {
                val dlg = ConfirmDialogFragment()
                val args = Bundle()
                val msg2 = buildString {
                    append(getString(CommonStrings.download))
                    append(" '")
                    // Only the text after the last slash is shown, so ".../map.zip" shows as
                    // 'map.zip'.
                    append(msg.substring(msg.lastIndexOf("/") + 1))
                    if (length != -1) {
                        append("' (")
                        append(UnitFormatter.formatBytesText(it, length.toLong()))
                        append(")")
                    }
                    append(" ?")
                }
                args.putString("msg", msg2)
                args.putString("bt.pos.txt", getString(CommonStrings.download))
                dlg.arguments = args
                // The target fragment lets the dialog report back through this fragment's
                // ConfirmDialogListener methods.
                dlg.setTargetFragment(this@WebPageDownloadFragment, REQUEST_DOWNLOAD_CONFIRM)

                DialogHelper.showDialogFragment(this@WebPageDownloadFragment, dlg)
            }
        }
    }

    /**
     * Actually enqueue a download request
     */
    private fun enqueueDownload() {
        // Returns silently if no link was chosen or the fragment is detached.
        val downloadUrlF = downloadUrl ?: return
        val ctx = context ?: return
        // An empty name is passed when none was set, while the file path uses the name derived in
        // getDownloadUri.
        val areq = ARequest(downloadUrlF, getDownloadUri(ctx), downloadName ?: "", contentTypeId)
        areq.setUnzip(false)
        areq.setShowNotification(false)
        areq.setOverwrite(false)

        val downloaderImpl = Downloader.getInstance(ctx)

        val result = downloaderImpl.enqueue(ctx, areq)
        // On success, a DownloadDialogFragment receives the same request as a parcelable, together
        // with the "finish_act_on_dl_finish" flag.
        if (result.isSuccess) {
            val dlFragment = DownloadDialogFragment()
            val args = Bundle()
            args.putParcelable("arequest", areq)
            args.putBoolean("finish_act_on_dl_finish", true)
            dlFragment.arguments = args

            DialogHelper.showDialogFragment(this@WebPageDownloadFragment, dlFragment)
        } else {
            // On failure, a ConfirmDialogFragment with its negative button hidden shows the error
            // message, or an empty one when there is none.
            val dialog = ConfirmDialogFragment()
            val args = Bundle()
            args.putString("title", getString(Strings.error))
            args.putString("msg", result.errorMessage ?: "")
            args.putBoolean("bt.neg.visible", false)
            dialog.arguments = args
            DialogHelper.showDialogFragment(this@WebPageDownloadFragment, dialog)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Each key is read only if present, so the field defaults stay otherwise. A "dl.dir" key
        // holding null would throw at the !!.
        val args = arguments
        if (args != null) {
            if (args.containsKey("url"))
                pageUrl = args.getString("url")
            if (args.containsKey("dl.dir"))
                downloadDir = File(args.getString("dl.dir")!!)
            if (args.containsKey("contentTypeId")) {
                contentTypeId = args.getString("contentTypeId", "")
            }
            if (args.containsKey("dl.name"))
                downloadName = args.getString("dl.name")
            if (args.containsKey("dl.fext"))
                linkFilter = args.getString("dl.fext")
            if (args.containsKey("show.go_back")) {
                showGoBack = args.getBoolean("show.go_back")
            }
            if (args.containsKey("mime_type")) {
                mimeType = args.getString("mime_type")
            }
        }
        // The options menu is requested only when the back item is wanted.
        if (showGoBack)
            setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        if (showGoBack) {
            menu.add(0, MENU_ID_GO_BACK, 0, Strings.back)
                    .setIcon(Drawables.ic_back)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        webView = inflater.inflate(Layouts.webview, container, false) as WebView
        webView.webViewClient = object : WebViewClient() {
            // After each load, the back state is recomputed and the menu is invalidated, so
            // onPrepareOptionsMenu runs again and enables or disables the item.
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                if (showGoBack) {
                    canGoBack = webView.canGoBack()
                    activity?.invalidateOptionsMenu()
                }
            }

            // Returning true cancels the WebView navigation and starts the download flow, while
            // false lets the WebView load the link. With linkFilter ".zip", ".../a.zip" downloads
            // and ".../a.html" loads.
            override fun shouldOverrideUrlLoading(view: WebView, urlString: String): Boolean {
                if (linkFilter != null && urlString.endsWith(linkFilter!!)) {
                    startDownload(urlString)
                } else {
                    return false
                }
                return true
            }
        }

        pageUrl?.also {
            // The page URL goes through HostSettings.resolve, as the length request in
            // startDownload does.
            webView.loadUrl(HostSettings.resolve(it))
        }
        return webView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            MENU_ID_GO_BACK -> {
                webView.goBack()
                true
            }
            else ->
                super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        if (showGoBack) {
            // The item stays disabled until a load finishes with history to go back to.
            menu.findItem(MENU_ID_GO_BACK)?.isEnabled = canGoBack
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An empty result, as when the request is cancelled, or a denied one drops the download
        // silently.
        if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return
        }

        when (requestCode) {
            REQUEST_PERM_WRITE_EXTERNAL_STORAGE -> enqueueDownload()
        }
    }

    companion object {

        /**
         * Request code set on the confirm dialog as its target request code.
         */
        private const val REQUEST_DOWNLOAD_CONFIRM = 123

        private const val REQUEST_PERM_WRITE_EXTERNAL_STORAGE = 345

        private const val MENU_ID_GO_BACK = 1


    }
}
