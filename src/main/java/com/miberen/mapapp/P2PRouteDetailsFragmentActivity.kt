package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import app.dialog.ConfirmDialogFragment
import app.routes.RouteRepository

/**
 * The details of a stored route under a toolbar: hosts the [RouteDetailFragment], which gets the
 * intent's extras ("routeIds": the route) as its arguments. When the user confirms
 * [RouteDialogs.delete], the route is deleted and the screen closed; the answers of the fragment's
 * other dialogs that have no target fragment go on to the fragment.
 */
class P2PRouteDetailsFragmentActivity : BaseToolbarActivity(), ConfirmDialogFragment.ConfirmDialogListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment_host)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, RouteDetailFragment().apply { arguments = intent.extras })
                .commit()
        }
    }

    override fun onDialogResult(actionCode: Int, returnData: Intent?) {
        if (actionCode == RouteDialogs.ACTION_DELETE_ROUTE) {
            val routeId = returnData?.getLongExtra("routeId", -1L) ?: return
            RouteRepository.getInstance(this).deleteRoutes(longArrayOf(routeId))
            finish()
        } else {
            (supportFragmentManager.findFragmentById(R.id.fragment_container) as? ConfirmDialogFragment.ConfirmDialogListener)
                ?.onDialogResult(actionCode, returnData)
        }
    }
}
