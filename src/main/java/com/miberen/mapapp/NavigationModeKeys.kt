package com.miberen.mapapp

/**
 * Helper class for defaults keys for navigation types.
 */
class NavigationModeKeys {

    /**
     * All the available navigation modes.
     */
    enum class NavigationMode {
        Undefined,
        Track,
        Goto,
        P2PRouteNavigation,
        Navigation,
        LocateMe
    }

    /**
     * Create/get a def_to key for a specific navigation type.
     *
     * @param mode The type of the navigation.
     * @param defKey The default key if the navigation type does not resolve to a def_to key.
     * @return The key for the navigation type or the provided default key.
     */
    fun getKeyOrDefault(mode: NavigationMode, defKey: String): String {
        // Modes without their own key, such as Undefined, get defKey.
        return getModeKey(mode) ?: defKey
    }

    /**
     * Get the key for the def_to value for a specific app mode.
     *
     * @param mode The app mode.
     * @return `null` if there is no def_to key for the mode, otherwise the def_to key.
     */
    private fun getModeKey(mode: NavigationMode): String? {
        // The else branch covers Undefined and any mode added later but not listed here, which
        // then yields null.
        return when (mode) {
            NavigationMode.Track -> "cb.df.record"
            NavigationMode.Goto -> "cb.df.goto"
            NavigationMode.P2PRouteNavigation -> "cb.df.route"
            NavigationMode.LocateMe -> "cb.df.locate_me"
            NavigationMode.Navigation -> "cb.df.navigation"
            else -> null
        }
    }

    companion object
}
