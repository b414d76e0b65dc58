package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import data.MeasurementStore

/**
 * The stored measurements, newest first. A tap on one gives its id ("id") back to the map, which
 * shows it.
 */
class StoredMeasurementsFragmentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(StringIds.storedMeasurements)
        val measurements = MeasurementStore.getInstance(this).getMeasurements()
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, measurements.map { it.name })
        list.setOnItemClickListener { _, _, position, _ ->
            setResult(RESULT_OK, Intent().putExtra("id", measurements[position].id))
            finish()
        }
        setContentView(list)
    }
}
