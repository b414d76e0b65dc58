package catalog

import android.content.Context
import com.miberen.mapapp.R
import com.miberen.mapapp.SingletonHolder

/**
 * The categories of the "search nearby" actions, by group (resources search_catalog_groups and
 * search_catalog_children, one string array of categories per group).
 */
class SearchCatalog private constructor(ctx: Context) {

    private val groups = LinkedHashMap<String, List<String>>()

    init {
        val res = ctx.applicationContext.resources
        val names = res.getStringArray(R.array.search_catalog_groups)
        val children = res.obtainTypedArray(R.array.search_catalog_children)
        try {
            for (i in names.indices) {
                groups[names[i]] = res.getStringArray(children.getResourceId(i, 0)).toList()
            }
        } finally {
            children.recycle()
        }
    }

    /** Group name to its categories, in the order of the resources. */
    fun getGroups(): Map<String, List<String>> = groups

    companion object : SingletonHolder<SearchCatalog, Context>(::SearchCatalog)
}
