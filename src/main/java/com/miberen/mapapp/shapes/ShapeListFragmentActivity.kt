package com.miberen.mapapp.shapes

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.miberen.mapapp.StringIds
import data.ShapeStore

/**
 * The stored shapes (lines and polygons saved from measurements), newest first.
 */
class ShapeListFragmentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(StringIds.shapes)
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
            ShapeStore.getInstance(this).getShapeNames())
        setContentView(list)
    }
}
