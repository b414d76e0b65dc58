package app.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import app.coords.StatFsHelper
import app.coords.UnitFormatter
import com.miberen.mapapp.CacheDirProvider
import java.io.File

/**
 * Lists the folders the map cache can go in (one on each storage of the app, with its free
 * space); a tap tells the host activity, an [OnCacheRootSelectedListener]. The first entry is the
 * automatic choice ([CacheDirProvider.getCacheRoot]) unless the argument "show_no_automatic" is
 * true.
 */
class CacheRootDialogFragment : DialogFragment() {

    /** Told the folder chosen. */
    interface OnCacheRootSelectedListener {
        fun folderSelected(cacheRoot: File)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val roots = ArrayList<File>()
        if (arguments?.getBoolean("show_no_automatic", false) != true) {
            roots.add(CacheDirProvider.getCacheRoot(ctx))
        }
        ctx.getExternalFilesDirs(null).filterNotNull().forEach { roots.add(File(it, "mapcache")) }
        roots.add(File(ctx.filesDir, "mapcache"))
        val labels = roots.map { root ->
            val dir = generateSequence(root) { it.parentFile }.first { it.exists() }
            "${root.absolutePath} (${UnitFormatter.formatBytesText(ctx, StatFsHelper.availableBytes(dir))})"
        }
        return ListView(ctx).apply {
            adapter = ArrayAdapter(ctx, android.R.layout.simple_list_item_1, labels)
            setOnItemClickListener { _, _, position, _ ->
                (activity as? OnCacheRootSelectedListener)?.folderSelected(roots[position])
            }
        }
    }
}
