/*
 * Shows train control panels in a horizontal leanback grid backed by a TrainControlAdapter. The
 * previous and next handlers log each press, look up the grid again and move its selected item by
 * one with a smooth scroll.
 */
package com.pelbenex.traincontroller

import android.os.Bundle
import android.support.v17.leanback.widget.HorizontalGridView
import android.support.v7.app.AppCompatActivity
import android.view.View
import java.util.logging.Logger

class MultiActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_multi)

        val adapter = TrainControlAdapter(this)

        val gridView = findViewById<HorizontalGridView>(R.id.gridView)
        gridView.adapter = adapter
    }

    fun onPreviousButton(v : View) {
        log.info("onPreviousButton")

        // Select the previous
        val gridView = findViewById<HorizontalGridView>(R.id.gridView)
        val selected = gridView.selectedPosition
        // Moves the selection one item left with a smooth scroll; the first item stays selected.
        if (selected > 0) {
            gridView.setSelectedPositionSmooth(selected - 1)
        }
    }

    fun onNextButton(v : View) {
        log.info("onNextButton")

        // Select the next
        val gridView = findViewById<HorizontalGridView>(R.id.gridView)
        val selected = gridView.selectedPosition
        // Moves the selection one item right with a smooth scroll.
        gridView.setSelectedPositionSmooth(selected + 1)
    }

    companion object {
        /**
         * One logger shared by all instances of the activity.
         */
        val log = Logger.getLogger("MultiActivity")
    }
}
