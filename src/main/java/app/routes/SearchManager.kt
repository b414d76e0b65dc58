/*
 * SearchManager is a per-Context singleton that runs place searches over many providers at once
 * and keeps a history of search terms in its own SQLite table. At construction it builds a fixed
 * list of search providers and a separate list of location-aware providers. search hands the term
 * to searchAllProviders, which runs each provider on a worker thread. The workers merge their
 * results into one shared, locked list without duplicates, and the caller waits up to five seconds
 * for them. search then groups the merged results by photonCategory, sorts and labels them, and
 * records the outcome as lastSearch. getSuggestions combines history, waypoints, cities and online
 * suggestions into a cursor, which SuggestionAdapter displays.
 */
package app.routes

import data.WayPointManager
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.location.Location
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.cursoradapter.widget.SimpleCursorAdapter
import res.CommonStrings
import app.coords.LogUtil
import app.coords.NetworkChecker
import app.external.ExternalSearchProvider
import app.external.ExternalSuggestions
import app.intent.TargetFilter
import com.miberen.mapapp.BoolRes
import com.miberen.mapapp.CategorizedSearchResults
import com.miberen.mapapp.CityDatabase
import com.miberen.mapapp.CityDbSearchProvider
import com.miberen.mapapp.IntentTargetResolver
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.OfflineSearchProvider
import com.miberen.mapapp.SingletonHolder
import com.miberen.mapapp.StringIds
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.search.SearchResult
import search.BearingDistanceSearchProvider
import search.CoordinateSearchProvider
import search.GeocoderSearchProvider
import search.LocationSearchProvider
import search.MgrsSearchProvider
import search.NominatimSearchProvider
import search.PhotonSearchProvider
import search.RegionSearchProvider
import search.SearchProvider
import java.util.Collections
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern

/**
 * The constructor is private, so instances come from the companion's SingletonHolder. Only the
 * application context is kept, not the passed Context.
 */
class SearchManager private constructor(ctx: Context) {
    private val appContext: Context = ctx.applicationContext

    /**
     * The database is opened once and stays open for the manager's lifetime. saveSearchTerm,
     * getSuggestions, clearHistory and getSearchHistoryCount all use this one handle.
     */
    private val database: SQLiteDatabase = SearchDatabaseHelper(appContext).writableDatabase

    private val searchProviders = ArrayList<SearchProvider>()
    /**
     * If the text contains any of these characters, getSuggestions skips every lookup. The set
     * includes % and _, so the typed prefix never carries those LIKE wildcards into the queries.
     */
    private val specialCharPattern = Pattern.compile("[!@#$%&*()_+=|<>?{}\\[\\]~-]")
    private val locationProviders: ArrayList<SearchProvider>
    private val maximumPoolSize: Int
    private val corePoolSize: Int
    private val connectivityManager: ConnectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * buildLabel uses these letters to mark items within a category when there is more than one
     * category.
     */
    private val alphabet = arrayOf('a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z')

    /**
     * Only search sets this, and it first moves the old value into previousSearch. The two fields
     * therefore hold the latest two searches.
     */
    var lastSearch: SearchSnapshot? = null
        private set(value) {
            field = value
        }

    var previousSearch: SearchSnapshot? = null
        private set(value) {
            field = value
        }

    /**
     * Providers are added in this order, and searchAllProviders submits them in the same order. A
     * failing CityDbSearchProvider is logged and left out, and the other providers are still
     * added.
     */
    init {
        try {
            searchProviders.add(CityDbSearchProvider(appContext))
        } catch (e: Exception) {
            LogUtil.logException(e)
        }
        searchProviders.add(CoordinateSearchProvider())
        searchProviders.add(RegionSearchProvider())
        searchProviders.add(MgrsSearchProvider())

        try {
            val intentTargetResolver = IntentTargetResolver[appContext]
            // Each resolved target is built through its no-argument constructor and cast to
            // SearchProvider. An exception at any target ends the loop. Targets added before the
            // failure stay in the list, and the later ones are dropped.
            val targets = intentTargetResolver.loadTargets(appContext).process(TargetFilter())
            if (targets.isNotEmpty()) {
                for (target in targets) {
                    searchProviders.add(target.getDeclaredConstructor().newInstance() as SearchProvider)
                }
            }
        } catch (pmae: Exception) {
            LogUtil.logException(pmae)
        }

        searchProviders.add(PhotonSearchProvider())
        searchProviders.add(NominatimSearchProvider())
        searchProviders.add(GeocoderSearchProvider())
        searchProviders.add(OfflineSearchProvider())
        if (appContext.resources.getBoolean(BoolRes.onlineSearchEnabled)) {
            searchProviders.add(ExternalSearchProvider())
        }

        locationProviders = ArrayList()
        locationProviders.add(LocationSearchProvider())
        locationProviders.add(BearingDistanceSearchProvider())
        // Both pool sizes equal the number of general providers, so each provider can get its own
        // thread. Location provider tasks go into the unbounded queue until a thread is free.
        maximumPoolSize = searchProviders.count()
        corePoolSize = maximumPoolSize
    }

    /**
     * Assign labels to all search results
     */
    private fun assignLabels(cats: ArrayList<CategorizedSearchResults>) {
        // Labels depend on position in the list, so this must run after categories and their
        // results are sorted.
        val catCount = cats.count()
        var catIdx = 0
        for (srr in cats) {
            var itemIdx = 0
            for (isr in srr.results) {
                isr.label = buildLabel(catIdx, itemIdx, catCount)
                itemIdx++
            }
            catIdx++
        }
    }

    /**
     * Simple check if the given {@link String} contains any special characters.
     */
    private fun containsSpecialChars(txt: String): Boolean {
        // find() succeeds on a single matching character anywhere in the text. The whole string
        // does not have to match.
        val matcher = specialCharPattern.matcher(txt)
        return matcher.find()
    }

    private fun createExecutor(): ThreadPoolExecutor {
        // Each search builds a new executor, and searchAllProviders shuts it down. Threads come
        // from SearchThreadFactory, so they run at minimum priority.
        val executor = ThreadPoolExecutor(corePoolSize, maximumPoolSize, 5000, TimeUnit.SECONDS, LinkedBlockingQueue<Runnable>())
        executor.threadFactory = SearchThreadFactory()
        return executor
    }

    /**
     * Get a character from the alphabet.
     *
     * @param idx index to get.
     * @return the char.
     */
    private fun alphabetChar(idx: Int): Char {
        // The modulo wraps large indexes. For example, index 27 gives 'b', so items past the 26th
        // reuse letters.
        return alphabet[idx % alphabet.count()]
    }

    /**
     * Build a labeller based on the counts, the item and category position.
     *
     * @param itemPos the position of hte item.
     * @param catPos the position of the category.
     * @param catCount the number of categories.
     *
     * @return the label.
     */
    private fun buildLabel(catPos: Int, itemPos: Int, catCount: Int): String {
        // With several categories, the label is the 1-based category number followed by a letter.
        // For example, catPos 1 and itemPos 2 give "2c". With a single category, it is just the
        // 1-based item number, so itemPos 0 gives "1".
        return if (catCount > 1) {
            "" + (catPos + 1) + alphabetChar(itemPos)
        } else "${itemPos + 1}"

    }

    /**
     * Main search function.
     *
     * @param ctx the context.
     * @param searchTerm the search term.
     * @param location the location if a location search should be done
     *
     * @return the result.
     */
    private fun searchAllProviders(ctx: Context, searchTerm: String, mbb: BBox84, location: Location?, order: Boolean = false): ArrayList<SearchResult>? {
        var searchSpawned = false
        // A blank term has nothing to search for: no task is submitted.
        if (searchTerm.isBlank()) return null

        // The network is checked once per search, and that one result decides the skip rule for
        // every provider.
        val isOnline = NetworkChecker.isNetworkAvailable(ctx)
        val executor = createExecutor()

        val finalResults = ArrayList<SearchResult>()

        for (geoSearch in searchProviders) {
            // A provider is skipped only when the device is offline and the provider is not
            // enabled. When online, every provider runs whatever its isEnabled says.
            if (!isOnline && !geoSearch.isEnabled) {
                continue
            }
            searchSpawned = true
            // Each task adds to the same finalResults list. runSearch locks that list, which keeps
            // concurrent adds from corrupting it.
            executor.submit { runSearch(geoSearch, ctx, searchTerm, mbb, finalResults) }
        }

        if (location != null) {
            for (gls in locationProviders) {
                if (!isOnline && !gls.isEnabled) {
                    continue
                }
                searchSpawned = true
                // Location providers run only when a location is given. They receive it through
                // runGeoSearch.
                executor.submit { runGeoSearch(gls, ctx, searchTerm, mbb, location, finalResults) }
            }
        }

        // Returns null, not an empty list, when every provider was skipped. Callers such as search
        // treat null and empty the same way.
        if (!searchSpawned) {
            return null
        }

        try {
            executor.shutdown()
            // shutdown lets queued tasks still run. awaitTermination blocks for at most five
            // seconds, and whatever the tasks have merged by then is what gets returned.
            executor.awaitTermination(5000, TimeUnit.MILLISECONDS)

            val resolvedResults = ArrayList<SearchResult>()
            // The copy is taken under the same lock the workers use. The copy therefore holds a
            // consistent set, even if a task is still running.
            synchronized(finalResults) {
                resolvedResults.addAll(finalResults)
            }

            // search passes order=false, so this path only fills in distances. Sorting then
            // happens per category inside search.
            if (order) sortResults(resolvedResults, location, searchTerm) else location?.let { loc ->
                for (isr in resolvedResults) {
                    isr.distance = isr.location.distanceTo(loc)
                }
            }

            // The term is recorded only when at least one result came back. It is trimmed before
            // storing, so "Paris " and "Paris" share one history row.
            if (resolvedResults.isNotEmpty()) saveSearchTerm(searchTerm.trim())
            return resolvedResults
        } catch (e: InterruptedException) {
            LogUtil.logException(e)
        }

        return null
    }

    private fun saveSearchTerm(term: String) {
        var needsSave = true

        val values = ContentValues()
        // The lookup ignores case. Searching "berlin" after "Berlin" refreshes the time on the
        // existing row and does not insert a second one.
        database.rawQuery("SELECT _id , term FROM searches WHERE term =? COLLATE NOCASE;", arrayOf(term)).use { c ->
            if (c.moveToFirst()) {
                val id = c.getLong(c.getColumnIndex("_id"))
                values.put("time", System.currentTimeMillis())
                database.update("searches", values, "_id=?", arrayOf(id.toString()))
                needsSave = false
                LogUtil.log("Search term $term already present, db entry updated...")
            }
        }

        // A new row is inserted only when no row matched, so each term is stored once.
        if (needsSave) {
            values.put("time", System.currentTimeMillis())
            values.put("term", term)
            database.insert("searches", "term", values)
        }
    }

    /**
     * Sort the given categories based on the score.
     *
     * @param cats the categories.
     */
    private fun sortCategories(cats: ArrayList<CategorizedSearchResults>) {
        // Sorts in place, in ascending score order according to CategoryComparator.
        Collections.sort(cats, CategoryComparator())
    }

    /**
     * Sort the given result set by rank when a location is given, otherwise by relevance to the search term.
     *
     * @param items items to sort.
     * @param searchTerm the search term.
     */
    private fun sortResults(items: ArrayList<SearchResult>?, location: Location?, searchTerm: String) {
        // Takes a nullable list and returns without doing anything when it is null.
        if (items == null) return

        val comparator: Comparator<SearchResult>
        // When a location is given, each item's distance to it is filled in before sorting by
        // rank. Without a location, items are ordered by how their titles match the term.
        if (location != null) {
            for (isr in items) {
                isr.distance = isr.location.distanceTo(location)
            }
            comparator = SearchManager.RankComparator()
        } else {
            comparator = SearchManager.RelevanceComparator(searchTerm)
        }

        Collections.sort(items, comparator)
    }

    fun clearHistory() {
        database.execSQL("delete from searches")
    }

    fun getSuggestions(ctx: Context, txt: String): Cursor {
        val suggestions = HashSet<SearchSuggestion>()
        // A blank or special-character input skips every source. The method then returns an empty
        // cursor that still has all four columns.
        if (!txt.isBlank() && !containsSpecialChars(txt)) {
            try {
                // All three local queries use the typed text as a prefix. For example, "Lon"
                // becomes "Lon%" and matches "London" but not "East London".
                database.query("searches", arrayOf("term"), "term LIKE ?", arrayOf("$txt%"), null, null, null).use { cSearches ->
                    while (cSearches.moveToNext()) {
                        val term = cSearches.getString(cSearches.getColumnIndex("term"))
                        suggestions.add(SearchSuggestion(term, SearchSuggestion.TYPE_SEARCH))
                    }
                }

                // Waypoint suggestions carry their row id, which the cursor passes on in the
                // itemId column.
                WayPointManager.getInstance(ctx).database.query("waypoints", arrayOf("name", "_id"), "name LIKE ?", arrayOf("$txt%"), null, null, null)?.use { cWaypoints ->
                    while (cWaypoints.moveToNext()) {
                        val term = cWaypoints.getString(cWaypoints.getColumnIndex("name"))
                        val itemId = cWaypoints.getLong(cWaypoints.getColumnIndex("_id"))
                        suggestions.add(SearchSuggestion(term, SearchSuggestion.TYPE_WAYPOINT, itemId))
                    }
                }

                val cityDb = CityDatabase.getInstance(ctx)
                cityDb.database.query("cities", arrayOf("label"), "label LIKE ?", arrayOf("$txt%"), null, null, null)?.use { cCities ->
                    while (cCities.moveToNext() && suggestions.size < 25) {
                        val term = cCities.getString(cCities.getColumnIndex("label"))
                        suggestions.add(SearchSuggestion(term, SearchSuggestion.TYPE_CITY))
                    }
                }

                // An exception in any source is logged, and the sources after it are skipped.
                // Suggestions already collected are still returned.
                if (isOnlineSearchEnabled(ctx)) {
                    if (ExternalSuggestions.isAvailable()) {
                        val externalSearchResults = ExternalSuggestions.getInstance(ctx).suggest(txt)
                        for (term in externalSearchResults) {
                            suggestions.add(SearchSuggestion(term, SearchSuggestion.TYPE_ONLINE))
                        }
                    }
                }
            } catch (e: Exception) {
                LogUtil.logException(e)
            }
        }

        // The suggestions live in a HashSet, which removes entries equal in term, type and itemId.
        // The set is then sorted by term and written into the cursor, with the row position as
        // _id.
        val cursor = MatrixCursor(arrayOf("_id", "term", "sugType", "itemId"))
        suggestions.sortedWith(SuggestionComparator()).forEachIndexed { index, s ->
            cursor.newRow().apply {
                add("_id", index)
                add("term", s.term)
                add("sugType", s.type)
                add("itemId", s.itemId)
            }
        }

        return cursor
    }

    fun getSearchHistoryCount(): Int {
        return try {
            // Returns the number of stored history rows, or -1 if the query fails.
            database.compileStatement("SELECT COUNT(_id) FROM searches").use { it.simpleQueryForLong().toInt() }
        } catch (e: Exception) {
            LogUtil.logException(e)
            -1
        }
    }

    fun isOnlineSearchEnabled(ctx: Context): Boolean {
        // All three conditions must hold: the resource flag, an available network and
        // ExternalSuggestions being available.
        return ctx.resources.getBoolean(BoolRes.onlineSearchEnabled) && NetworkChecker.isNetworkAvailable(ctx) && ExternalSuggestions.isAvailable()
    }

    fun search(ctx: Context, searchTerm: String, mapViewBounds: BBox84, location: Location?): ArrayList<CategorizedSearchResults> {
        val categories = ArrayList<CategorizedSearchResults>()
        val results = searchAllProviders(ctx, searchTerm, mapViewBounds, location, false)
        // A null or empty result list skips all grouping. The method then still records a
        // snapshot, with an empty category list.
        if (results != null && results.isNotEmpty()) {
            val resultsByCategory = HashMap<String, CategorizedSearchResults>()
            var index = 1
            for (result in results) {
                // index is 1-based and follows the merged order from the workers. It is assigned
                // before grouping, so it does not match the order shown after sorting.
                result.index = index
                val category = result.photonCategory
                // Results are grouped by photonCategory. Each added result passes its rank to
                // updateScore, which builds up the category score.
                if (resultsByCategory.containsKey(category)) {
                    val categoryResults = resultsByCategory[category] as CategorizedSearchResults
                    categoryResults.results.add(result)
                    categoryResults.updateScore(result.rank)
                } else {
                    val categoryResults = CategorizedSearchResults(category)
                    categoryResults.results.add(result)
                    categoryResults.updateScore(result.rank)
                    resultsByCategory[category] = categoryResults
                }
                index++
            }
            // Without a location, categories keep the iteration order of the HashMap. Only with a
            // location are they reordered by score.
            for (category in resultsByCategory.keys) {
                val categoryResults = resultsByCategory[category]
                if (categoryResults != null) {
                    sortResults(categoryResults.results, location, searchTerm)
                    categories.add(categoryResults)
                }
            }
            if (categories.isNotEmpty() && location != null) {
                sortCategories(categories)
            }
            assignLabels(categories)
        }
        // This runs even when nothing was found, so an empty search still replaces lastSearch.
        previousSearch = lastSearch
        lastSearch = SearchSnapshot(searchTerm, location, categories)
        return categories
    }

    /**
     * Creates low-priority worker threads for the search executor.
     */
    private class SearchThreadFactory : ThreadFactory {

        private val sm: SecurityManager? = System.getSecurityManager()
        private val group: ThreadGroup
        private val threadNumber = AtomicInteger(1)

        init {
            // The thread group is taken from the security manager if one is installed. Otherwise
            // it is the group of the thread that creates the factory.
            group = if (sm != null) sm.threadGroup else Thread.currentThread().threadGroup
        }

        override fun newThread(r: Runnable): Thread {
            // Threads are numbered from 1 using the atomic counter, so names stay unique even when
            // several threads call this at once. Each thread is forced to be non-daemon and to run
            // at minimum priority.
            val t = Thread(group, r, "" + threadNumber.andIncrement, 0)
            if (t.isDaemon) t.isDaemon = false
            t.priority = Thread.MIN_PRIORITY
            return t
        }

    }

    companion object : SingletonHolder<SearchManager, Context>(::SearchManager) {
        private val searchColumns = arrayOf("_id", "term", "time")
        const val maxPoolSize = 8

        /**
         * Run the search for the given provider, passing the location.
         */
        private fun runGeoSearch(geoSearch: SearchProvider, ctx: Context, searchTerm: String, mbb: BBox84, location: Location?, finalResults: ArrayList<SearchResult>) {
            // Same merge as runSearch, except that the location goes to the provider and the lock
            // is taken once per result, not once per batch.
            val searchResults = geoSearch.search(ctx, searchTerm, mbb, location)
            if (searchResults != null && searchResults.count() > 0) {
                for (sr in searchResults) {
                    synchronized(finalResults) {
                        if (!finalResults.contains(sr)) {
                            finalResults.add(sr)
                        }
                    }
                }
            }
        }

        private fun runSearch(geoSearch: SearchProvider, ctx: Context, searchTerm: String, mbb: BBox84, finalResults: ArrayList<SearchResult>) {
            // Duplicates are recognized through SearchResult's equals. The first provider to add
            // an equal result keeps its entry.
            val searchResults = geoSearch.search(ctx, searchTerm, mbb)
            if (searchResults != null && searchResults.isNotEmpty()) {
                synchronized(finalResults) {
                    for (isr in searchResults) {
                        if (!finalResults.contains(isr)) {
                            finalResults.add(isr)
                        }
                    }
                }
            }
        }

        override fun clearInstance() {
            // Clearing the singleton also clears the CityDatabase singleton.
            super.clearInstance()
            CityDatabase.clearInstance()
        }

    }

    /**
     * Comparator used to sort categories by score in ascending order.
     */
    internal class CategoryComparator : Comparator<CategorizedSearchResults> {
        override fun compare(sr0: CategorizedSearchResults, sr1: CategorizedSearchResults): Int {
            // Lower scores sort first.
            return sr0.score.compareTo(sr1.score)
        }
    }

    /**
     * Compares two search results by their computed rank
     */
    internal class RankComparator : Comparator<SearchResult> {
        override fun compare(isr0: SearchResult, isr1: SearchResult): Int {
            // Lower ranks sort first.
            return isr0.rank.compareTo(isr1.rank)
        }
    }

    class SearchSnapshot(query: String, location: Location?, results: ArrayList<CategorizedSearchResults>) : SearchSnapshotBase(query, location, results) {
        private val flatResults = ArrayList<SearchResult>()
        /**
         * This initializer fills flatResults, so flatResults must be declared above it. Kotlin
         * initializes properties in declaration order, and otherwise flatResults would still be
         * null here. For two categories holding 3 and 2 results, the count is 5.
         */
        private val resultCount = run {
            var i = 0
            for (cats in results) {
                this.flatResults.addAll(cats.results)
                i += cats.results.count()
            }
            i
        }
    }

    abstract class SearchSnapshotBase(private val query: String, private val location: Location?, val results: ArrayList<CategorizedSearchResults>)

    /**
     * Comparator used to sort the result list based on relevance
     */
    internal class RelevanceComparator(searchTerm: String) : Comparator<SearchResult> {
        /**
         * Both the term and the titles are lowercased, so matching ignores case.
         */
        private val searchTerm = searchTerm.lowercase()

        override fun compare(isr0: SearchResult, isr1: SearchResult): Int {
            val term0 = isr0.title.lowercase()
            val term1 = isr1.title.lowercase()

            // Only the sign of the returned value matters. An exact match comes before a prefix
            // match, which comes before a substring match. For example, with term "paris", the
            // title "Paris" precedes "Parisot", which precedes "North Paris".
            val dist0 = searchTerm.compareTo(term0)
            val dist1 = searchTerm.compareTo(term1)

            // search term matches sr0
            if (dist0 == 0 && dist1 != 0) return Int.MIN_VALUE + 1
            // search term matches sr1
            if (dist1 == 0 && dist0 != 0) return Int.MAX_VALUE
            // search term is start of sr0
            if (term0.startsWith(searchTerm) && !term1.startsWith(searchTerm)) return Int.MIN_VALUE + 2
            // search  term is start of sr1
            if (term1.startsWith(searchTerm) && !term0.startsWith(searchTerm)) return Int.MAX_VALUE - 1
            if (term0.contains(searchTerm) && !term1.contains(searchTerm)) return Int.MIN_VALUE + 3
            if (term1.contains(searchTerm) && !term0.contains(searchTerm)) return Int.MAX_VALUE - 2

            // Ties inside the same match level fall back to alphabetical order of the lowercased
            // titles.
            return term0.compareTo(term1)
        }
    }

    /**
     * Opens the database holding the search history.
     */
    private class SearchDatabaseHelper(ctx: Context) : SQLiteOpenHelper(ctx, "search.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase?) {
            // Creates the history table: an autoincrement _id, a time in milliseconds and the term
            // text.
            db!!.execSQL("CREATE TABLE IF NOT EXISTS searches (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,time INTEGER NOT NULL,term TEXT NOT NULL);")
        }

        /**
         * The schema version stays at 1, and upgrades do nothing.
         */
        override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) { }
    }

    /**
     * As a data class, two suggestions are equal when term, type and itemId all match. A history
     * entry and a city with the same text therefore both appear. itemId is -1 unless a waypoint
     * supplies one.
     */
    private data class SearchSuggestion(val term: String, val type: Int, val itemId: Long = -1) {
        companion object {
            const val TYPE_SEARCH = 0
            const val TYPE_CITY = 1
            const val TYPE_WAYPOINT = 2

            /**
             * Indicates the item is an online search suggestion.
             */
            const val TYPE_ONLINE = 11
        }
    }

    private class SuggestionComparator : Comparator<SearchSuggestion> {
        override fun compare(o1: SearchSuggestion, o2: SearchSuggestion): Int {
            // The term comparison is case-sensitive, so "Zurich" sorts before "amsterdam".
            return o1.term.compareTo(o2.term)
        }
    }

    /**
     * Binds the cursor's term column to text1 and sugType to text2, with both handled by
     * SuggestionViewBinder.
     */
    class SuggestionAdapter(ctx: Context, cursor: Cursor) : SimpleCursorAdapter(ctx, LayoutIds.searchSuggestionItem, cursor, arrayOf("term", "sugType"), intArrayOf(android.R.id.text1, android.R.id.text2), 0) {

        init {
            viewBinder = SuggestionViewBinder()
        }

        class SuggestionViewBinder : ViewBinder {
            override fun setViewValue(view: View, cursor: Cursor, columnIndex: Int): Boolean {
                // The term is copied into the TextView unchanged.
                if (columnIndex == cursor.getColumnIndex("term")) {
                    (view as TextView).text = cursor.getString(columnIndex)
                    return true
                }
                if (columnIndex == cursor.getColumnIndex("sugType")) {
                    val sugType = cursor.getInt(columnIndex)
                    // The type number becomes a label. Any type not listed here, TYPE_CITY
                    // included, maps to null.
                    val label = when (sugType) {
                        SearchSuggestion.TYPE_SEARCH -> {
                            view.context.getString(CommonStrings.searchHistory)
                        }
                        SearchSuggestion.TYPE_WAYPOINT -> {
                            view.context.getString(CommonStrings.waypoint)
                        }
                        10 -> {
                            view.context.getString(StringIds.otherSuggestion)
                        }
                        SearchSuggestion.TYPE_ONLINE -> {
                            view.context.getString(StringIds.onlineSearch)
                        }
                        else -> {
                            null
                        }
                    }
                    // A null or blank label hides the second view completely, so those rows show
                    // only the term.
                    if (label?.isBlank() != false) {
                        view.visibility = View.GONE
                    } else {
                        (view as TextView).text = label
                        view.visibility = View.VISIBLE
                    }
                    return true
                }
                // Returning false for other columns leaves them to SimpleCursorAdapter's default
                // binding.
                return false
            }
        }
    }
}
