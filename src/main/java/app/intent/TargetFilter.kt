package app.intent

import search.SearchProvider

/**
 * Picks the intent targets that are search providers.
 */
class TargetFilter {

    fun accept(target: Class<*>): Boolean = SearchProvider::class.java.isAssignableFrom(target)
}
