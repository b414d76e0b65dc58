/*
 * Shows the stored shapes as a two-line list, name above description, read once from ShapeStore in
 * onCreate. Later changes to the store show only when the activity is created again.
 */
package com.miberen.mapapp.shapes

import android.os.Bundle
import android.widget.ListView
import android.widget.SimpleAdapter
import androidx.appcompat.app.AppCompatActivity
import data.ShapeStore

/**
 * The stored shapes ([ShapeStore]): a list of their names and descriptions, the newest first.
 */
class ShapeListFragmentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each row map uses the keys "name" and "desc", which the adapter binds to text1 and
        // text2. A null description shows as an empty second line.
        val rows = ShapeStore.getInstance(this).getNamesAndDescriptions().map { (name, desc) ->
            mapOf("name" to name, "desc" to (desc ?: ""))
        }
        setContentView(ListView(this).apply {
            adapter = SimpleAdapter(this@ShapeListFragmentActivity, rows, android.R.layout.simple_list_item_2,
                arrayOf("name", "desc"), intArrayOf(android.R.id.text1, android.R.id.text2))
        })
    }
}
