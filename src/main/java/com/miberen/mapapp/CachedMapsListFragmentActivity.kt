package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import app.dialog.ConfirmDialogFragment

/**
 * The cached maps: hosts the [CacheListFragment] of its layout, which gets the intent's extras
 * ("selected_blkDlId": the cached map to select) as its arguments. The answers of dialogs shown
 * for the list without a target fragment go on to the list.
 */
class CachedMapsListFragmentActivity : AppCompatActivity(), ConfirmDialogFragment.ConfirmDialogListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
                super.instantiate(classLoader, className).apply { arguments = intent.extras }
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cached_maps)
    }

    override fun onDialogResult(actionCode: Int, returnData: Intent?) {
        (supportFragmentManager.findFragmentById(R.id.cache_list) as? ConfirmDialogFragment.ConfirmDialogListener)
            ?.onDialogResult(actionCode, returnData)
    }
}
