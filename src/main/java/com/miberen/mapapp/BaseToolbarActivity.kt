package com.miberen.mapapp

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity

/**
 * Base class for activities that use a toolbar.
 *
 * @param layoutResID Layout resource ID. If no layout is defined, the resource ID must be -1. In that case the subclass
 *                    must set the layout, for example using `setContentView()`.
 */
abstract class BaseToolbarActivity(private val layoutResID: Int = -1) : AppCompatActivity() {

    /**
     * Executed as soon as the "home" button has been pressed.
     */
    protected open fun onHomeSelected() {
        // By default the home button just closes this activity.
        finish()
    }

    /**
     * On create.
     *
     * @param savedInstanceState Optional bundle with saved state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // -1 means the subclass calls setContentView itself.
        if (layoutResID != -1) {
            setContentView(layoutResID)
        }

        // Null when the activity has no action bar; then the up-button setup is skipped.
        supportActionBar?.let {
            it.setDisplayShowTitleEnabled(true)
            it.setHomeButtonEnabled(true)
            it.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * Menu items have been selected.
     *
     * @param item The selected item.
     * @return True if the home item was selected, otherwise the result of the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's home or up arrow is reported with the platform ID android.R.id.home.
        return if (item.itemId == android.R.id.home) {
            onHomeSelected()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
}
