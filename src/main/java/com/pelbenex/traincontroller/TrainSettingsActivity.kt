/*
 * Shows one train's settings. onCreate reads the train ID from the starting intent, onStart binds
 * the TrainManager service, and once the service is bound the connection looks the train up, sets
 * its name as the title and puts a TrainSettingsFragment over the content area. The fragment
 * reports renames back through onFragmentInteraction. Both Up and Back finish with RESULT_OK and
 * the train ID. onStop unbinds the service, so the lookup and the fragment replacement happen
 * again each time the activity starts.
 */
package com.pelbenex.traincontroller

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import java.util.logging.Logger

/**
 * Shows the settings of a single train.
 */
class TrainSettingsActivity : AppCompatActivity(), TrainSettingsFragment.OnFragmentInteractionListener {
    companion object {
        val log = Logger.getLogger("TrainSettingsActivity")
    }

    private var train: Train? = null
    private var trainManager: TrainManager? = null
    private var trainID: Int = TrainManager.INVALID_ID

    private val mServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val binder = service as TrainManager.LocalBinder
            trainManager = binder.service
            // trainID is still INVALID_ID here when the starting intent carried no ID.
            train = trainManager!!.getTrain(trainID)
            // Nothing is shown when no train matches the ID or the train has no name.
            train?.let { train ->
                train.name?.let { trainName ->
                    updateTitle(trainName)
                    val fragment = TrainSettingsFragment.newInstance(train)
                    supportFragmentManager
                            .beginTransaction()
                            .replace(android.R.id.content, fragment)
                            .commitAllowingStateLoss()

                }
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Cleared so that nothing keeps using the service or train after the connection drops.
            trainManager = null
            train = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // trainID keeps INVALID_ID unless the intent carries another ID.
        intent.getIntExtra(Train.TRAIN_ID, TrainManager.INVALID_ID).let { id ->
            if (id != TrainManager.INVALID_ID)
                trainID = id
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onStart() {
        super.onStart()
        Intent(this, TrainManager::class.java).also { intent ->
            bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    override fun onStop() {
        super.onStop()
        // Pairs with the bindService call in onStart, so the activity holds the binding only while
        // it is started.
        unbindService(mServiceConnection)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                val intent = Intent()
                // The result carries the ID the activity was started with, or INVALID_ID if the
                // intent had none.
                intent.putExtra(Train.TRAIN_ID, trainID)
                setResult(AppCompatActivity.RESULT_OK, intent)
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra(Train.TRAIN_ID, trainID)
        setResult(AppCompatActivity.RESULT_OK, intent)
        finish()
    }

    override fun onFragmentInteraction(newName: String) {
        updateTitle(newName)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun updateTitle(name: String) {
        // For example, the name Blue gives the title 'Blue' Settings.
        title = "'$name' Settings"
    }
}
