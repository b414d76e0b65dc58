package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import app.dialog.ConfirmDialogFragment

/**
 * The cached maps: hosts the [CacheListFragment], which gets the intent's extras
 * ("selected_blkDlId": the cached map to select) as its arguments. The answers of dialogs shown
 * for the list without a target fragment go on to the list.
 */
class CachedMapsListFragmentActivity : BaseToolbarActivity(), ConfirmDialogFragment.ConfirmDialogListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only on first creation, so a restored fragment is not replaced.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, CacheListFragment().apply { arguments = intent.extras })
                .commit()
        }
    }

    override fun onDialogResult(actionCode: Int, returnData: Intent?) {
        (supportFragmentManager.findFragmentById(android.R.id.content) as? ConfirmDialogFragment.ConfirmDialogListener)
            ?.onDialogResult(actionCode, returnData)
    }
}
