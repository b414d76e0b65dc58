package com.miberen.mapapp

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.File

/**
 * Shows a downloaded map file that is to be rendered locally (extras "fpath", the file, and
 * "tc_classname", the tile cache class that renders it).
 */
class AddLocalRenderedMapActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val file = File(intent.getStringExtra("fpath") ?: run { finish(); return })
        title = file.name
        setContentView(TextView(this).apply {
            setPadding(32, 32, 32, 32)
            text = "${file.absolutePath}\n${file.length()} B\n${intent.getStringExtra("tc_classname")}"
        })
    }
}
