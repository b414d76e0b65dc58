/*
 * Sets up a screen with a toolbar that has an up button, and places the waypoint list fragment
 * that the subclass creates into the fragment container.
 */
package com.miberen.mapapp

import android.os.Bundle
import androidx.appcompat.widget.Toolbar

/**
 * A screen with a toolbar over the waypoint list that [createWaypointListContent] makes.
 */
abstract class BaseActivity : BaseToolbarActivity() {

    /** The list shown. */
    abstract fun createWaypointListContent(): WaypointListContent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment_host)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Added only on first creation, because after a recreation the fragment manager restores
        // the old fragment and adding another would stack a second list.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, createWaypointListContent())
                .commit()
        }
    }
}
