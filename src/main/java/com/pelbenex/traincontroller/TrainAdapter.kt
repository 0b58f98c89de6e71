/*
 * Fills list rows with trains: it reuses a recycled row as a TrainView or inflates a new one, then
 * gives it the train at that position.
 */
package com.pelbenex.traincontroller

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

class TrainAdapter (c: Context, trains: List<Train>) : ArrayAdapter<Train>(c, 0, trains) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView as TrainView?
        if (view == null) {
            view = TrainView.inflate(parent)
        }
        val train = getItem(position)
        view.setTrain(train!!)
        return view
    }
}
