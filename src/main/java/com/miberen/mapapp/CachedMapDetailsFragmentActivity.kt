/*
 * Fills the content view with a CachedMapDetailFragment that gets the launching intent's extras as
 * its arguments; it is added only without saved state, since the fragment manager restores it
 * otherwise.
 */
package com.miberen.mapapp

import android.os.Bundle

/**
 * Parent container for the [CachedMapDetailFragment].
 */
class CachedMapDetailsFragmentActivity : BaseToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(
                    android.R.id.content, CachedMapDetailFragment()
                        .apply { arguments = intent.extras }
                ).commit()
        }
    }
}
