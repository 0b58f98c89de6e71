package com.pelbenex.traincontroller

import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

/**
 * Shows the lights panel as a screen of its own, which closes with the panel.
 */
class LightsActivity : AppCompatActivity(), DialogInterface.OnDismissListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LightsDialog().show(supportFragmentManager, "LightsDialog")
    }

    override fun onDismiss(dialog: DialogInterface?) {
        finish()
    }
}
