/*
 * Shows and edits the settings of one Train as a preference screen, loaded from
 * R.xml.train_settings in onCreate and filled from the Train's fields by updateUI. Every editable
 * preference shares one change listener, which writes the new value back to the Train and, for the
 * name and the tuning values, also pushes it to the bound TrainManager service. onStart binds that
 * service and registers a local broadcast receiver, and onStop saves the Train, unregisters the
 * receiver and unbinds, so the two must stay paired. A rename is sent through the service, and the
 * screen only shows the new name once the write-characteristic broadcast comes back; that
 * broadcast also passes the name to the host activity through OnFragmentInteractionListener.
 */
package com.pelbenex.traincontroller

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.preference.ListPreference
import android.support.v7.preference.Preference

import com.pavelsikun.seekbarpreference.SeekBarPreferenceCompat
import com.takisoft.fix.support.v7.preference.EditTextPreference
import com.takisoft.fix.support.v7.preference.PreferenceCategory
import com.takisoft.fix.support.v7.preference.PreferenceFragmentCompat
import com.takisoft.fix.support.v7.preference.SwitchPreferenceCompat

/**
 * A simple [Fragment] subclass.
 * Use the [TrainSettingsFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class TrainSettingsFragment : PreferenceFragmentCompat() {

    /**
     * Each key is used twice: findPreference looks it up in updateUI, and the shared listener
     * compares it with preference.key. Renaming one here without the matching XML key makes both
     * the lookup and the listener branch stop matching.
     */
    private val TrainName = "trainName"
    private val TopSpeed = "topSpeed"
    private val Acceleration = "acceleration"
    private val Deceleration = "deceleration"
    private val FirmwareVersion = "fwVersion"
    private val AppVersion = "appVersion"
    private val SoundScheme = "soundScheme"
    private val SkinScheme = "skinScheme"
    private val FirstSpeedStep = "firstSpeedStep"
    private val StartVoltage = "startVoltage"
    private val UpdatePeriod = "updatePeriod"
    private val Differential = "pidDifferential"
    private val DirectionSwap = "directionSwap"
    private val TuningEnabled = "tuningEnabled"
    private val ThrottleSoundsEnabled = "throttleSoundsEnabled"
    private val SetSpeedOnConnectEnabled = "setSpeedOnConnectEnabled"
    private val ChuffSync = "chuffSync"

    /**
     * Only newInstance sets this. While it is null, updateUI shows placeholder summaries and
     * unchecked switches, and the listener skips every write to the Train.
     */
    private var train: Train? = null
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. Binding finishes
     * asynchronously after onStart, so an edit made before then is kept on the Train, but
     * setTrainName and setTrainTuning are skipped for it.
     */
    private var trainManager: TrainManager? = null
    /**
     * Cached across updateUI calls because updateUI may remove this switch from the loco category,
     * and a removed preference can no longer be found with findPreference. Keeping the reference
     * lets a later call add it back.
     */
    private var chuffPreference: SwitchPreferenceCompat? = null

    override fun onCreatePreferencesFix(savedInstanceState: Bundle?, rootKey: String?) {
        // Preferences are added in onCreate
    }

    /**
     * The XML must be loaded before setupEngineTypeChange and updateUI run, because both get their
     * preferences through findPreference. Without it most lookups return null and are skipped, but
     * the loco category cast in updateUI would throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        addPreferencesFromResource(R.xml.train_settings)

        setupEngineTypeChange()

        updateUI()
    }

    /**
     * Puts a listener on the "soundSettings" preference that opens SoundsDialog for this train
     * instead of storing a value. The train's ID is passed as an extra and also used as the
     * request code. The listener returns false, so the preference's own stored value never
     * changes.
     */
    fun setupEngineTypeChange() {
        val soundSettings = findPreference("soundSettings")
        if (soundSettings != null) {
            soundSettings.setOnPreferenceChangeListener(object : Preference.OnPreferenceChangeListener {

                override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                    val i : Intent = Intent(activity, SoundsDialog::class.java);
                    i.putExtra(Train.TRAIN_ID, train!!.ID);
                    startActivityForResult(i, train!!.ID);
                    return false;
                }
            })
        }
    }

    /**
     * Set in onAttach from the host activity and cleared in onDetach. The receiver checks it for
     * null before reporting a confirmed rename.
     */
    private var mListener: OnFragmentInteractionListener? = null

    /**
     * The bind and the receiver registration here are undone in onStop. Calling one without the
     * other would leak the connection or the receiver, or make the unbind/unregister calls fail.
     */
    override fun onStart() {
        super.onStart()

        val intent = Intent(activity, TrainManager::class.java)
        // BIND_AUTO_CREATE starts the service if it is not running. The binder arrives later in
        // mServiceConnection, not during this call.
        activity!!.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)
        // Listen to change of connection state and characteristic read/write

        val manager = LocalBroadcastManager.getInstance(activity!!)
        // The receiver is registered for all five actions, but only ACTION_WRITE_CHARACTERISTIC
        // with the TrainName characteristic changes anything on this screen.
        val filter = IntentFilter()
        filter.addAction(TrainManager.ACTION_CONNECTED)
        filter.addAction(TrainManager.ACTION_DISCONNECTED)
        filter.addAction(TrainManager.ACTION_READ_CHARACTERISTIC)
        filter.addAction(TrainManager.ACTION_WRITE_CHARACTERISTIC)
        filter.addAction(TrainManager.ACTION_CHANGE_CHARACTERISTIC)
        manager.registerReceiver(bluetoothReceiver, filter)
    }

    /**
     * Saving comes first, so every change the listener made to the Train since onStart is written
     * through saveState before the screen stops listening.
     */
    override fun onStop() {
        super.onStop()

        // When there is no train there is nothing to save, but the receiver and service are still
        // released below.
        if (train != null)
            train!!.saveState(activity!!)
        val manager = LocalBroadcastManager.getInstance(activity!!)
        manager.unregisterReceiver(bluetoothReceiver)
        // Stop listening to service
        activity!!.unbindService(mServiceConnection);
    }

    /**
     * The cast to TrainManager.LocalBinder assumes the service runs in the same process and
     * returns its local binder. Any other binder type would throw a ClassCastException here.
     */
    private val mServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, rawBinder: IBinder) {
            val binder = rawBinder as TrainManager.LocalBinder
            trainManager = binder.service;
        }

        override fun onServiceDisconnected(classname: ComponentName) {
            trainManager = null;
        }
    }

    // Listens to connection state and characteristic broadcasts
    private val bluetoothReceiver = object : BroadcastReceiver() {
        // Reads the characteristic name and its value from the "Characteristic" and "Value" string
        // extras. The connected, disconnected and read branches leave the screen unchanged.
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action

            if (action == TrainManager.ACTION_CONNECTED) {
            } else if (action == TrainManager.ACTION_DISCONNECTED) {
            } else if (action == TrainManager.ACTION_READ_CHARACTERISTIC) {
                val characteristic = intent.getStringExtra("Characteristic")
                val value = intent.getStringExtra("Value")

                if (characteristic == TrainManager.TrainName) {

                } else if (characteristic == TrainManager.TrainFirmwareVersion) {

                }
            } else if (action == TrainManager.ACTION_WRITE_CHARACTERISTIC) {
                val characteristic = intent.getStringExtra("Characteristic")
                val value = intent.getStringExtra("Value")
                // This finishes a rename that the listener started with setTrainName. It updates
                // the preference text and summary and the Train's name, then tells the host
                // activity. The listener returned false for the name, so this is the only place
                // the shown name changes.
                if (characteristic == TrainManager.TrainName) {
                    // Update name
                    val namePreference = findPreference(TrainName) as EditTextPreference
                    namePreference.setSummary(value)
                    namePreference.text = value

                    if (train != null)
                        train!!.name = value

                    if (mListener != null)
                        mListener!!.onFragmentInteraction(value)
                }
            }
        }
    }

    /**
     * The return value decides whether the preference library stores newValue itself. True is
     * returned for switches and seek bars. List preferences return false and instead set their
     * value by hand after mapping it through fromValue and toValue. The name returns false and
     * waits for the broadcast.
     */
    private val preferenceListener : Preference.OnPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {

        override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {

            var ret = false
            val key = preference.key
            if (key == TrainName) {
                val newName = newValue as String
                if (trainManager != null && train != null)
                    trainManager!!.setTrainName(train!!, newName)
            } else if (key == SoundScheme) {
                // The scheme must parse to a known value, because scheme!! throws otherwise.
                val scheme = Sounds.Scheme.fromValue(newValue as String)
                preference.setSummary(Sounds.Scheme.toString(scheme!!))

                // Update value
                if (train != null) {
                    // Only a real change of scheme resets the tuning and redraws the screen.
                    // Re-selecting the current scheme just refreshes the summary and value.
                    if (train!!.soundScheme != scheme) {
                        train!!.soundScheme = scheme
                        // Update with default tuning
                        train!!.soundSchemeChanged = true
                        // updateTunings has to run before updateUI so the redrawn lists show the
                        // new defaults. For example, switching from Diesel to Steam sets
                        // start_volts 0, update_period_ms 10 and k_d 0.0, and updateUI then adds
                        // the chuff switch back to the loco category.
                        updateTunings()
                        updateUI()
                    }
                }
                val preferenceList = preference as ListPreference
                // The value is set by hand because the method returns false, which stops the
                // library from storing newValue.
                preferenceList.value = Sounds.Scheme.toValue(scheme)
            } else if (key == ChuffSync) {
                if (train != null)
                    train!!.chuffSync = newValue as Boolean
                ret = true // Must return true to update value!
            } else if (key == SkinScheme) {
                val skin = Train.Skin.fromValue(newValue as String)
                preference.setSummary(Train.Skin.toString(skin))
                if (train != null) {
                    train!!.skin = skin
                }

                val preferenceList = preference as ListPreference
                preferenceList.value = Train.Skin.toValue(skin)
            } else if (key == TopSpeed) {
                // The string is mapped to a Speeds value and written back through toValue. The
                // stored string is therefore whatever toValue produces for the parsed speed.
                val topSpeed = Train.Speeds.fromValue(newValue as String)
                preference.setSummary(Train.Speeds.toString(topSpeed))
                if (train != null)
                    train!!.topSpeed = topSpeed

                val preferenceList = preference as ListPreference
                preferenceList.value = Train.Speeds.toValue(topSpeed)
            } else if (key == Acceleration) {
                // Seek bar preferences deliver an Int, not a String, so this is cast directly with
                // no parsing.
                val value = newValue as Int

                if(train != null)
                    train!!.acceleration = value

                ret = true // Must return true to update value
            } else if (key == Deceleration) {
                val value = newValue as Int

                if(train != null)
                    train!!.deceleration = value

                ret = true // Must return true to update value
            } else if (key == FirstSpeedStep) {
                // parseInt throws if the list entry is not numeric. Storing Integer.toString of
                // the parsed value normalises it, so an entry of "05" would be stored and shown as
                // "5".
                val value = Integer.parseInt(newValue as String);
                preference.summary = Integer.toString(value);

                if (train != null)
                    train!!.firstSpeedStep = value

                val preferenceList = preference as ListPreference
                preferenceList.value = Integer.toString(value)
            } else if (key == DirectionSwap) {
                if (train != null)
                    train!!.directionSwap = newValue as Boolean
                ret = true // Must return true to update value
            } else if (key == TuningEnabled) {
                if (train != null)
                    train!!.tuningEnabled = newValue as Boolean

                ret = true // Must return true to update value
            } else if (key == ThrottleSoundsEnabled) {
                if (train != null)
                    train!!.throttleSoundsEnabled = newValue as Boolean

                ret = true // Must return true to update value
            } else if (key == SetSpeedOnConnectEnabled) {
                if (train != null)
                    train!!.setSpeedOnConnect = newValue as Boolean

                ret = true // Must return true to update value
            } else if (key == StartVoltage) {
                // The value is saved on the Train, and then the whole tuning is sent through the
                // service. If the service is not bound yet, only the Train keeps the change until
                // onStop saves it.
                val startVoltage = Train.StartVoltage.fromValue(newValue as String)
                preference.setSummary(Train.StartVoltage.toString(startVoltage))
                if (train != null)
                    train!!.startVoltage = startVoltage

                val preferenceList = preference as ListPreference
                preferenceList.value = Train.StartVoltage.toValue(startVoltage)

                if (trainManager != null && train != null)
                    trainManager!!.setTrainTuning(train)
            } else if (key == UpdatePeriod) {
                val updatePeriod = Train.UpdatePeriod.fromValue(newValue as String)
                preference.setSummary(Train.UpdatePeriod.toString(updatePeriod))
                if (train != null)
                    train!!.updatePeriod = updatePeriod

                val preferenceList = preference as ListPreference
                preferenceList.value = Train.UpdatePeriod.toValue(updatePeriod)

                if (trainManager != null && train != null)
                    trainManager!!.setTrainTuning(train)
            } else if (key == Differential) {
                // k_d is only written when the train has a tuning, but setTrainTuning is still
                // called without that check.
                val pid = Train.Differential.fromValue(newValue as String)
                preference.setSummary(Train.Differential.toString(pid))
                if (train != null && train!!.tuning != null)
                    train!!.tuning!!.k_d = pid

                val preferenceList = preference as ListPreference
                preferenceList.value = Train.Differential.toValue(pid)

                if (trainManager != null && train != null)
                    trainManager!!.setTrainTuning(train)
            }

            return ret
        }
    }

    /**
     * Resets the tuning to per-scheme defaults: Steam uses 0 start volts, Diesel uses 6, and both
     * use a 10 ms update period. A scheme with no branch here, or a train without a tuning, leaves
     * the values as they were.
     */
    private fun updateTunings() {
        if (train != null && train!!.tuning != null) {
            when (train!!.soundScheme) {
            Sounds.Scheme.Steam -> {
                train!!.tuning!!.start_volts = 0
                train!!.tuning!!.update_period_ms = 10
                train!!.tuning!!.k_d = 0.0f
            }
            Sounds.Scheme.Diesel -> {
                train!!.tuning!!.start_volts = 6
                train!!.tuning!!.update_period_ms = 10
                train!!.tuning!!.k_d = 0.235f
            }
            }
        }
    }

    /**
     * Uses the Activity overload of onAttach. A host that does not implement
     * OnFragmentInteractionListener fails right away with a RuntimeException instead of later,
     * when a rename is confirmed.
     */
    override fun onAttach(context: Activity?) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context!!.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * For each preference, attaches the shared listener and copies the Train's value in, or shows
     * a placeholder when train is null. The sound-scheme branch of the listener calls this again,
     * so each step must give the same result when repeated.
     */
    private fun updateUI() {

        val namePreference = findPreference(TrainName) as EditTextPreference?
        if (namePreference != null) {
            namePreference.setOnPreferenceChangeListener(preferenceListener)
            // Update from retrieved value before reading
            if (train != null) {
                namePreference.text = train!!.name
                namePreference.summary = train!!.name
            } else
                namePreference.summary = "Name not set"
        }

        val soundPreference =
            findPreference(SoundScheme) as ListPreference?
        if (soundPreference != null) {
            soundPreference.setOnPreferenceChangeListener(preferenceListener)
            // Update from retrieved value before reading
            if (train != null) {
                soundPreference.value = Sounds.Scheme.toValue(train!!.soundScheme)
                soundPreference.summary = Sounds.Scheme.toString(train!!.soundScheme)
            } else
                soundPreference.summary = "Scheme not set"
        }

        // Looked up only the first time, because after a later call has removed the switch,
        // findPreference would return null.
        if (chuffPreference == null)
            chuffPreference = findPreference(ChuffSync) as SwitchPreferenceCompat?
        if (chuffPreference != null) {
            chuffPreference!!.setOnPreferenceChangeListener(preferenceListener)
            // Update from retrieved value before reading
            if (train != null)
                chuffPreference!!.isChecked = train!!.chuffSync
            else
                chuffPreference!!.isChecked = false
        }

        val skinPreference =
            findPreference(SkinScheme) as ListPreference?
        if (skinPreference != null) {
            skinPreference.setOnPreferenceChangeListener(preferenceListener)
            // Update from retrieved value before reading
            if (train != null) {
                skinPreference.value = Train.Skin.toValue(train!!.skin)
                skinPreference.summary = Train.Skin.toString(train!!.skin)
            } else
                skinPreference.summary = "Scheme not set"
        }

        val speedPreference = findPreference(TopSpeed) as ListPreference?
        if (speedPreference != null) {
            speedPreference.setOnPreferenceChangeListener(preferenceListener)
            // Update from retrieved value before reading
            if (train != null) {
                speedPreference.value = Train.Speeds.toValue(train!!.topSpeed)
                speedPreference.summary = Train.Speeds.toString(train!!.topSpeed)
            } else
                speedPreference.summary = "Not set"
        }

        // One variable is reused for the acceleration and deceleration seek bars. Both fall back
        // to 0 when there is no train.
        var spref = findPreference(Acceleration) as SeekBarPreferenceCompat?
        if (spref != null) {
            spref.setOnPreferenceChangeListener(preferenceListener)
            // Update from retrieved value before reading
            if (train != null)
                spref.setCurrentValue(train!!.acceleration)
            else
                spref.setCurrentValue(0)
        }

        spref = findPreference(Deceleration) as SeekBarPreferenceCompat?
        if (spref != null) {
            spref.setOnPreferenceChangeListener(preferenceListener)
            // Update from retrieved value before reading
            if (train != null)
                spref.setCurrentValue(train!!.deceleration)
            else
                spref.setCurrentValue(0)
        }

        // Display only, so no listener is attached. The float is shown as Float.toString gives it,
        // for example 1.2f becomes "1.2".
        val fwPreference = findPreference(FirmwareVersion)
        if (fwPreference != null) {
            if (train != null)
                fwPreference.summary = java.lang.Float.toString(train!!.firmwareVersion)
            else
                fwPreference.summary = "Unknown"
        }

        val appPreference = findPreference(AppVersion)
        if (appPreference != null) {
            // Get app info
            try {
                // Builds a summary such as "1.4, build 27" from the package's versionName and
                // versionCode. Any exception from the lookup, including a null context, is
                // replaced by a fixed message.
                val packageInfo = getContext()!!.packageManager.getPackageInfo(
                    getContext()!!.packageName,
                    0
                )
                val versionName = packageInfo.versionName
                val versionCode = packageInfo.versionCode
                val version = StringBuilder().append(versionName).append(", build ")
                    .append(versionCode).toString()
                appPreference.summary = version
            }
            catch (e: Exception) {
                appPreference.summary = "Could not read app version"
            }
        }

        val dsPreference = findPreference(DirectionSwap) as SwitchPreferenceCompat?
        if (dsPreference != null) {
            dsPreference.setOnPreferenceChangeListener(preferenceListener)
            // Update from retrieved value before reading
            if (train != null)
                dsPreference.isChecked = train!!.directionSwap
            else
                dsPreference.isChecked = false
        }

        val firstSpeedStepPreference = findPreference(FirstSpeedStep) as ListPreference?
        if (firstSpeedStepPreference != null) {
            firstSpeedStepPreference.setOnPreferenceChangeListener(preferenceListener)
            // Update from retrieved value before reading
            if (train != null) {
                firstSpeedStepPreference.value = Integer.toString(train!!.firstSpeedStep)
                firstSpeedStepPreference.summary = Integer.toString(train!!.firstSpeedStep)
            } else
                firstSpeedStepPreference.summary = "Not set"
        }

        val throttleSoundsPreference = findPreference(ThrottleSoundsEnabled) as SwitchPreferenceCompat?
        if (throttleSoundsPreference != null) {
            throttleSoundsPreference.setOnPreferenceChangeListener(preferenceListener)
            // Update from retrieved value before reading
            if (train != null)
                throttleSoundsPreference.isChecked = train!!.throttleSoundsEnabled
            else
                throttleSoundsPreference.isChecked = false
        }

        val setSpeedOnConnectPreference = findPreference(SetSpeedOnConnectEnabled) as SwitchPreferenceCompat?
        if (setSpeedOnConnectPreference != null) {
            setSpeedOnConnectPreference.setOnPreferenceChangeListener(preferenceListener)
            // Update from retrieved value before reading
            if (train != null)
                setSpeedOnConnectPreference.isChecked = train!!.setSpeedOnConnect
            else
                setSpeedOnConnectPreference.isChecked = false
        }

        val tuningPreference = findPreference(TuningEnabled) as SwitchPreferenceCompat?
        val startVoltagePreference = findPreference(StartVoltage) as ListPreference?
        val updatePeriodPreference =
            findPreference(UpdatePeriod) as ListPreference?
        val differentialPreference =
            findPreference(Differential) as ListPreference?
        // Hide tuning settings when the train has no tuning
        if (train != null && train!!.tuning == null) {

            val screen  = getPreferenceScreen()

            // The tuning switch sits in the advanced category, which removePreference does not
            // search; the tuning lists sit under the screen itself.
            if (tuningPreference != null)
                (screen.findPreference("settings_advanced") as PreferenceCategory).removePreference(tuningPreference)

            if (startVoltagePreference != null) {
                screen.removePreference(startVoltagePreference)
            }
            if (updatePeriodPreference != null) {
                screen.removePreference(updatePeriodPreference)
            }
            if (differentialPreference != null) {
                screen.removePreference(differentialPreference)
            }
        } else {
            if (tuningPreference != null) {
                tuningPreference.setOnPreferenceChangeListener(preferenceListener)
                // Update from retrieved value before reading
                if (train != null)
                    tuningPreference.isChecked = train!!.tuningEnabled
                else
                    tuningPreference.isChecked = false
            }

            if (startVoltagePreference != null) {
                startVoltagePreference.setOnPreferenceChangeListener(preferenceListener)
                // Update from retrieved value before reading
                if (train != null) {
                    startVoltagePreference.value = Train.StartVoltage.toValue(train!!.startVoltage)
                    startVoltagePreference.summary = Train.StartVoltage.toString(train!!.startVoltage)
                } else
                    startVoltagePreference.summary = "Not set"
            }

            if (updatePeriodPreference != null) {
                updatePeriodPreference.setOnPreferenceChangeListener(preferenceListener)
                // Update from retrieved value before reading
                if (train != null) {
                    updatePeriodPreference.value = Train.UpdatePeriod.toValue(train!!.updatePeriod)
                    updatePeriodPreference.summary = Train.UpdatePeriod.toString(train!!.updatePeriod)
                } else
                    updatePeriodPreference.summary = "Not set"
            }

            if (differentialPreference != null) {
                differentialPreference.setOnPreferenceChangeListener(preferenceListener)

                // Update from retrieved value before reading
                if (train != null && train!!.tuning != null) {
                    differentialPreference.value = Train.Differential.toValue(train!!.tuning!!.k_d)
                    differentialPreference.summary = Train.Differential.toString(train!!.tuning!!.k_d)
                } else
                    differentialPreference.summary = "Not set"
            }
        }

        // Hide chuff settings if not a steam train
        val loco = getPreferenceScreen().findPreference("settings_loco") as PreferenceCategory
        if(chuffPreference != null) {
            if (train?.soundScheme != Sounds.Scheme.Steam)
                loco.removePreference(chuffPreference!!)
            else
                loco.addPreference(chuffPreference!!)
        }

        // Hide tuning for specific brands
        if(BuildConfig.FLAVOR.equals("ezapp", ignoreCase = true)) {
            if (tuningPreference != null) {
                val cat = getPreferenceScreen().findPreference("settings_advanced") as PreferenceCategory
                cat.removePreference(tuningPreference)
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnFragmentInteractionListener {
        /**
         * Receives the name only after the write-characteristic broadcast confirms it, not when
         * the user submits the edit.
         */
        fun onFragmentInteraction(newName: String)
    }

    companion object {

        /**
         * Keeps the train only in a field, not in the fragment arguments. An instance made through
         * the no-argument constructor has train null and shows placeholders.
         */
        fun newInstance(train: Train): TrainSettingsFragment {
            val fragment = TrainSettingsFragment()
            fragment.train = train
            return fragment
        }
    }
}
