package com.miberen.mapapp

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import app.route.ui.RoutePlannerFragment

/**
 * The route planner under a toolbar: hosts the [RoutePlannerFragment], which gets the intent's
 * extras ("start.gp", "end.gp": the points to start with) as its arguments. Opened from the route
 * list, to which the planner goes back with a stored route.
 */
class RoutePlannerActivity : BaseToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment_host)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, RoutePlannerFragment().apply { arguments = intent.extras })
                .commit()
        }
    }
}
