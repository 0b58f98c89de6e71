package com.pelbenex.traincontroller

import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

/**
 * Lists each sound key of the train's scheme with its chosen sound and volume. A change is stored
 * on the train and played so the user hears it; closing the panel saves the train's state. Without
 * a train, it shows a new Train's sounds and saves nothing.
 */
class SoundsDialog : DialogFragment() {

    var train     : Train? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.dialog_sounds, container)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI(view!!.findViewById(R.id.list_sounds))
    }

    fun initUI(list: LinearLayout) {
        // Falls back to a new Train, as LightsDialog does, so the panel still works when no train
        // was supplied: each key on its first sound, at the full volume that its row shows.
        if (train == null) {
            train = Train().apply {
                dieselMap = Sounds.getScheme(Sounds.Scheme.Diesel).mapValuesTo(HashMap()) { it.value[0] }
                steamMap = Sounds.getScheme(Sounds.Scheme.Steam).mapValuesTo(HashMap()) { it.value[0] }
                volumeMap = HashMap()
            }
        }

        // The choices live in maps that loadState fills, so a train without them shows no rows.
        val train = train
        if (train?.dieselMap == null || train.steamMap == null) {
            return
        }
        val scheme = train.soundScheme

        for ((key, choices) in Sounds.getScheme(scheme)) {
            val row = layoutInflater.inflate(R.layout.view_sound_row, list, false)
            row.findViewById<TextView>(R.id.text_name).text = key

            val spinner = row.findViewById<NoisySpinner>(R.id.spinner_sound)
            spinner.adapter = ArrayAdapter<String>(context, R.layout.spinner_item, choices)
            spinner.setSelection(Math.max(choices.indexOf(train.getSound(scheme, key)), 0), false)
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    train.setSound(scheme, key, choices[position])
                    play(scheme, key)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }

            val seek = row.findViewById<SeekBar>(R.id.seek_volume)
            seek.progress = train.getSoundVolume(scheme, key) ?: 100
            seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    if (fromUser) {
                        train.setSoundVolume(scheme, key, progress)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    play(scheme, key)
                }
            })
            list.addView(row)
        }
    }

    // Plays the key's chosen sound at its volume
    private fun play(scheme: Sounds.Scheme, key: String) {
        val name = train?.getSound(scheme, key) ?: return
        val volume = (train?.getSoundVolume(scheme, key) ?: 100) / 100f
        Sounds.playSound(Sounds.get(scheme, name), volume = volume)
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        // A panel whose screen was destroyed (the phone turned) has no context left to save with.
        // A new Train, without a device, saves nothing.
        context?.let { train?.saveState(it) }
    }
}
