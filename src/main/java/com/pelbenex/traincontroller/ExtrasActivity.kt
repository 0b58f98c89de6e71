/*
 * Shows the extras menu for one train and opens the Christmas screen or the chuff screen from its
 * two buttons. The train ID is read once in onCreate and passed on unchanged, as the same extra,
 * to whichever screen is opened.
 */
package com.pelbenex.traincontroller

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button

class ExtrasActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_extras)
        // If the extra is missing, this yields TrainManager.INVALID_ID, and that value is still
        // forwarded as is.
        val trainID = intent.getIntExtra(Train.TRAIN_ID, TrainManager.INVALID_ID)
        findViewById<Button>(R.id.button_xmas).setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                val intent = Intent(this@ExtrasActivity, ChristmasActivity::class.java)
                intent.putExtra(Train.TRAIN_ID, trainID)
                startActivity(intent)
            }
        })
        findViewById<Button>(R.id.button_chuff).setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                val intent = Intent(this@ExtrasActivity, ChuffActivity::class.java)
                intent.putExtra(Train.TRAIN_ID, trainID)
                startActivity(intent)
            }
        })
    }
}
