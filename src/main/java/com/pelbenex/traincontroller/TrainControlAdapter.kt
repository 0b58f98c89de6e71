/*
 * Supplies a grid of train control cells, each with a name label and a bell button. The labels are
 * a fixed list built once, when the adapter is created. Binding writes the label for a position
 * and attaches a click handler that shows that position in a toast.
 */
package com.pelbenex.traincontroller

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

class TrainControlAdapter(
        private val context: Context
) : RecyclerView.Adapter<TrainControlAdapter.TrainViewHolder>() {
    private val elements: MutableList<String> = ArrayList()

    init {
        // Adds Train 1 to Train 40. The check runs after each add, so i = 39 is added before the
        // loop stops, which gives 40 entries.
        var i = 0
        while (true) {
            elements.add(i, "Train " + (i + 1))
            if (i++ == 39) {
                break
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrainViewHolder {
        return TrainViewHolder( LayoutInflater.from(context).inflate(R.layout.view_grid_control, parent, false))
    }
    override fun onBindViewHolder(holder: TrainViewHolder, position: Int) {
        holder.name.text = elements[position]
        // The listener keeps the position from bind time, and a later bind replaces it.
        holder.button.setOnClickListener {
            Toast.makeText(context, "Position $position", Toast.LENGTH_SHORT).show()
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemCount(): Int {
        return elements.size
    }

    class TrainViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.text_name)
        val button: ImageButton = view.findViewById(R.id.button_bell)
    }
}
