package com.pelbenex.traincontroller

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

class TuningActivity : AppCompatActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tuning)
        // Places a new TuningDialog into the layout's container when the activity is first
        // created; a re-created activity gets its TuningDialog back from the fragment manager.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().also {
                it.add(R.id.container, TuningDialog())
                it.commit()
            }
        }
    }
}
