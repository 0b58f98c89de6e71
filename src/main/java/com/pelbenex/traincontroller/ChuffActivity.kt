/*
 * Lets the user step through speed steps 1 to 28 and see the chuff that goes with each one. The
 * previous and next buttons move activeStep within MinStep..MaxStep. After each move, updateUI
 * relabels the step button and scrolls the chuff list to the chuff that Train.ChuffDefaults gives
 * for that step. ChuffsAdapter builds one row per map key. Each row has a chuff spinner and an
 * active button, and that button also sets activeStep.
 */
package com.pelbenex.traincontroller

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import java.util.logging.Logger

class ChuffActivity : AppCompatActivity()
{
    val MinStep: Int = 1
    val MaxStep: Int = 28

    /**
     * This value is shared by the buttons, updateUI and the adapter rows, and the button handlers
     * clamp it to MinStep..MaxStep.
     */
    var activeStep: Int = 1

    companion object
    {
        val log = Logger.getLogger ("ChuffActivity")
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chuff)
        setupUI()
    }

    fun setupUI()
    {
        val chuffs: MutableList<String> = mutableListOf()
        // The labels run from Chuff 1 to Chuff 28, so list position i shows chuff i + 1.
        for (i in 1..MaxStep)
            chuffs.add ("Chuff $i")

        val listView: ListView = findViewById (R.id.list_chuffs)
        listView.adapter = ArrayAdapter<String> (this, android.R.layout.simple_list_item_1, chuffs)

        val previousButton: Button = findViewById (R.id.button_previous)
        previousButton.setOnClickListener {
            // The step is decremented first and clamped after, so pressing previous at step 1
            // leaves the step at 1 rather than 0.
            activeStep--
            if (activeStep < MinStep)
                activeStep = MinStep
            updateUI()
        }
        val nextButton: Button = findViewById (R.id.button_next)
        nextButton.setOnClickListener {
            activeStep++
            if (activeStep > MaxStep)
                activeStep = MaxStep
            updateUI()
        }

        listView.setOnItemClickListener { parent, view, position, id ->
            log.info ("onItemChanged")
        }

        updateUI()
    }

    private fun updateUI()
    {
        val nowSelected: Button = findViewById (R.id.button_step)
        nowSelected.text = "Speed Step $activeStep"

        // Falls back to the last chuff when Train.ChuffDefaults gives null for the active step.
        val chuff = Train.ChuffDefaults [activeStep] ?: MaxStep
        val listView: ListView = findViewById (R.id.list_chuffs)
        // List positions start at 0 while chuffs are numbered from 1, so chuff 5 scrolls to
        // position 4.
        listView.smoothScrollToPosition (chuff - 1)
    }

    private class ChuffView: LinearLayout
    {
        constructor (context: Context): super(context)

        companion object {
            fun inflate (parent: ViewGroup): View
            {
                val inflater = parent.context.getSystemService (Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                return inflater.inflate (R.layout.view_chuff, null)
            }
        }
    }

    /**
     * Keeps a row's child views in the row's tag, so a recycled row does not look them up again.
     */
    private class ChuffRowHolder
    {
        val parent: View?
        val text: TextView
        val spinner: Spinner
        val active: Button

        constructor(row: View?)
        {
            parent  = row
            text    = row?.findViewById<View> (R.id.text_step) as TextView
            spinner = row?.findViewById<View> (R.id.spinner_chuff) as Spinner
            active  = row?.findViewById<View> (R.id.button_active) as Button
        }
    }

    /**
     * The items are the map's keys, and getView never reads the map's values.
     */
    inner class ChuffsAdapter(context: Context, chuffs: Map<Int, Int>)
        : ArrayAdapter<Int> (context, 0, chuffs.keys.toTypedArray())
    {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View
        {
            val view: View
            val holder: ChuffRowHolder

            // A null convertView means there is no row to recycle, so a new row is inflated and
            // its holder is stored in the tag. A recycled row reads its holder back from the tag
            // instead.
            if (convertView == null)
            {
                view = ChuffView.inflate (parent)
                holder = ChuffRowHolder (view)
                view.tag = holder
            }
            else
            {
                view = convertView
                holder = view.tag as ChuffRowHolder
            }

            holder.text.text = "Step ${(position + 1)}"

            val chuffs: MutableList<String> = mutableListOf()
            for (i in 1..MaxStep)
                chuffs.add ("Chuff $i")

            val adapter = ArrayAdapter<String> (context, R.layout.spinner_item, chuffs)
            adapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item)
            holder.spinner.adapter = adapter
            // The spinner starts at the chuff whose number matches the row: row 3, at position 2,
            // starts at Chuff 3.
            holder.spinner.setSelection (position)

            // Only the row whose step equals activeStep is shown as selected.
            holder.active.isSelected = activeStep == position + 1
            holder.active.setOnClickListener {
                activeStep = (position + 1)
                // All rows are redrawn, so the row that was active before loses its selected
                // state.
                notifyDataSetChanged()
            }

            return view
        }
    }
}
