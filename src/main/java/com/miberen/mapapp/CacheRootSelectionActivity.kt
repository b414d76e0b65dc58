/*
 * Hosts the cache root dialog and, once the user picks a folder, saves its absolute path and a
 * "selected from list" flag to the default shared preferences. It then closes itself and opens
 * TileMapActivity. The dialog is added only on first creation, because a recreated activity gets
 * the fragment back from the fragment manager.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import app.dialog.CacheRootDialogFragment
import java.io.File

/**
 * Lets the user select the cache root folder.
 */
class CacheRootSelectionActivity : AppCompatActivity(), CacheRootDialogFragment.OnCacheRootSelectedListener {

    override fun folderSelected(cacheRoot: File) {
        PreferenceManager.getDefaultSharedPreferences(this).edit {
            putString("sdcard.cache.root", cacheRoot.absolutePath)
            putBoolean("cache_selected_from_list", true)
        }

        finish()

        startActivity(Intent(this, TileMapActivity::class.java))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(Layouts.activity_cache_root_selection)

        if (savedInstanceState == null) {
            val fragment = CacheRootDialogFragment().apply {
                arguments = Bundle().apply {
                    // Passed to the dialog as an argument under "show_no_automatic"; its effect is
                    // up to CacheRootDialogFragment.
                    putBoolean("show_no_automatic", true)
                }
            }
            supportFragmentManager.beginTransaction().add(ViewIds.body, fragment, "dialog").commit()
        }
    }
}
