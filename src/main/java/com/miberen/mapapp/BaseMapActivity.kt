package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import app.dialog.ConfirmDialogFragment
import app.coords.DialogHelper

/**
 * Basic activity class for create/edit activities that keeps track of unsaved changes,
 * offers a save menu item and asks for confirmation before leaving with unsaved changes.
 */
abstract class BaseMapActivity : AppCompatActivity(), ConfirmDialogFragment.ConfirmDialogListener {

    private var hasChanges = false

    fun getHasChanges(): Boolean = hasChanges

    /**
     * Indicate that the map or related data has been changed.
     */
    fun markChanged() {
        setHasChanges(true)
    }

    /**
     * Set if the map or related data has been changed.
     *
     * @param b If set to `true` the menu item for saving the changes will be set to visible.
     */
    fun setHasChanges(b: Boolean) {
        // The menu is rebuilt only on a real change. Setting the same value again does nothing.
        if (hasChanges != b) {
            hasChanges = b
            invalidateOptionsMenu()
        }
    }

    /**
     * Save the map and related data here.
     */
    abstract fun onSaveAction()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The save item is always added. onPrepareOptionsMenu hides it while there are no changes.
        val miSave = menu.add(0, ACTION_SAVE, 0, ResourceIdsF.save)
        miSave.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        return true
    }

    /**
     * Back and the Up arrow both go through confirmExit, so unsaved changes are never left without
     * asking.
     */
    override fun onBackPressed() {
        confirmExit()
    }

    private fun confirmExit() {
        if (hasChanges) {
            val fragment = ConfirmDialogFragment()

            val ba = Bundle().apply {
                putString("bt.neg.txt", getString(ResourceIdsF.discard))
                putString("bt.pos.txt", getString(ResourceIdsF.save))
                putString("title", getString(ResourceIdsF.saveChangesTitle))
                putString("msg", getString(ResourceIdsF.saveChangesMessage))
                // The action id lets the confirm callbacks below tell this dialog apart from
                // others.
                putInt("action", ACTION_SAVE)
            }
            fragment.arguments = ba

            DialogHelper.showDialogFragment(this, fragment)
        } else {
            finish()
        }
    }

    override fun onConfirmDialogDismissed(action: Int) {
        // no action
    }

    override fun onConfirmDialogNegative(action: Int, data: Intent?) {
        when (action) {
            ACTION_SAVE -> {
                // The negative button is discard, so the activity finishes without saving.
                finish()
            }
        }
    }

    override fun onConfirmDialogPositive(action: Int, data: Intent?) {
        when (action) {
            ACTION_SAVE -> {
                // The positive button only saves. Whether the activity then closes is up to
                // onSaveAction.
                onSaveAction()
            }
        }
    }

    override fun onConfirmDialogCancelled(action: Int) {
        // no action
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            ACTION_SAVE -> {
                // The item is hidden without changes, and this check also keeps a stale menu from
                // saving nothing.
                if (hasChanges) {
                    onSaveAction()
                }
            }
            android.R.id.home -> {
                confirmExit()
            }
            else -> return false
        }
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val saveIt = menu.findItem(ACTION_SAVE)
        // Visibility follows hasChanges. setHasChanges invalidates the menu, so this runs again
        // after each change.
        saveIt.isVisible = hasChanges
        return true
    }

    companion object {
        /** Menu item id and confirm dialog action for saving. */
        private const val ACTION_SAVE = 1609
    }
}
