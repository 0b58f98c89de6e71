package com.pelbenex.traincontroller

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.Toast

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.dd.plist.NSDictionary
import com.dd.plist.NSNumber
import com.dd.plist.NSString
import com.dd.plist.PropertyListFormatException
import com.dd.plist.PropertyListParser
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.io.IOException
import java.text.ParseException
import java.util.logging.Logger

import javax.xml.parsers.ParserConfigurationException

import org.xml.sax.SAXException

/**
 * Home screen listing the trains known to TrainManager. It binds to that service between onStart
 * and onStop and reacts to its local broadcasts only in that window.
 */
class MainActivity : AppCompatActivity() {
    private var trainManager: TrainManager? = null
    private var trainList: MutableList<Train>? = null
    private var adapter: TrainAdapter? = null
    /**
     * ID of the train most recently reported connected, or INVALID_ID when there is none. The
     * single and extras buttons consider it first.
     */
    private var lastConnectedTrain = TrainManager.INVALID_ID

    private var mAnalytics: FirebaseAnalytics? = null

    private var mDatabase: FirebaseDatabase? = null
    private var dbRef: DatabaseReference? = null
    // Added at each sign-in, which each onStart brings, and removed in onStop.
    private var dbListener: ValueEventListener? = null

    private var mAuth: FirebaseAuth? = null
    private lateinit var mAuthListener: FirebaseAuth.AuthStateListener

    /**
     * 0.0f means the latest version is not known yet. While it is zero, updateUI marks no train as
     * having old firmware.
     */
    private var latestFirmware: Float = 0.0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        log.info("onCreate")

        // The flavor name is compared ignoring case, so "BlueRails" also hides the extras button.
        if(BuildConfig.FLAVOR.equals("bluerails", true)) {
            val btn = findViewById<MyImageButton>(R.id.button_extras)
            btn.visibility = View.INVISIBLE
        }

        // Firebase stuff
        // Obtain the FirebaseAnalytics instance.
        mAnalytics = FirebaseAnalytics.getInstance(this)

        // Firebase Auth object
        mAuth = FirebaseAuth.getInstance()
        // This listener only acts while it is attached, which is between onStart and onStop. The
        // database callbacks below only log.
        mAuthListener = object : FirebaseAuth.AuthStateListener {
            override fun onAuthStateChanged(firebaseAuth: FirebaseAuth) {
                val user = firebaseAuth.currentUser
                if (user != null) {
                    log.info("onAuthStateChanged: signed_in: " + user.uid)

                    // Create the database object and get a reference, in place of any listener
                    // an earlier sign-in added.
                    dbListener?.let { dbRef?.removeEventListener(it) }
                    mDatabase = FirebaseDatabase.getInstance()
                    dbRef = mDatabase?.getReference("trains")

                    // User is signed in, so listen for changes to the train data
                    if( dbRef != null ) {
                        dbListener = object : ValueEventListener {
                            override fun onDataChange(dataSnapshot: DataSnapshot?) {
                                log.info("onDataChange:")
                            }

                            override fun onCancelled(databaseError: DatabaseError?) {
                                log.info("onCancelled:")
                            }
                        }

                        dbRef!!.addValueEventListener(dbListener!!)

                    }

                } else {
                    log.info("onAuthStateChanged: signed_out")
                }
            }
        }

        // TODO is there a better way to ensure the sounds are set up correctly?
        Sounds.context = applicationContext

        // Below API 23 location permission is granted at install. Above it, the request is only
        // posted here; nothing waits for the answer before scanning.
        checkPermissions()

        // Ensure the train list exists
        if(trainList == null) {
            trainList = ArrayList()
        }

        // Create and set the list adapter to the list view
        adapter = TrainAdapter(this, trainList!!)
        val listView = findViewById<ListView>(R.id.listView)
        val btnSingle = findViewById<MyImageButton>(R.id.button_single)
        val btnMulti = findViewById<MyImageButton>(R.id.button_multiple)
        val btnExtras = findViewById<MyImageButton>(R.id.button_extras)
        val btnHelp = findViewById<MyImageButton>(R.id.button_help)
        listView.onItemClickListener = onItemClicked
        listView.adapter = adapter
        btnSingle.setOnClickListener(singleListener)
        btnMulti.setOnClickListener(multipleListener)
        btnExtras.setOnClickListener(extrasListener)
        btnHelp.setOnClickListener(helpListener)

        // Make sure that the sound service is started
        startService(Intent(this, SoundService::class.java))

        // Make sure trainManager is alive!
        startService(Intent(this, TrainManager::class.java))

        // Check for latest firmware info
        getFirmwareInfo()
    }

    override fun onStart() {
        super.onStart()
        log.info("onStart")

        // Add the listener to the FirebaseAuth object
        if(mAuth != null) {
            // Paired with removeAuthStateListener in onStop.
            mAuth!!.addAuthStateListener(mAuthListener)
        }

        // Connect to the service
        val intent = Intent(this, TrainManager::class.java)
        // Binding is asynchronous. trainManager stays null until onServiceConnected, which is why
        // scanning and updateUI check it first.
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)

        // Register for local broadcasts
        val bcManager = LocalBroadcastManager.getInstance(this)
        val iFilter = IntentFilter()
        iFilter.addAction(TrainManager.ACTION_BLE_NOT_ON)
        iFilter.addAction(TrainManager.ACTION_BLE_NOT_SUPPORTED)
        iFilter.addAction(TrainManager.ACTION_FOUND)
        iFilter.addAction(TrainManager.ACTION_UNFOUND)
        iFilter.addAction(TrainManager.ACTION_CONNECTED)
        iFilter.addAction(TrainManager.ACTION_DISCONNECTED)
        iFilter.addAction(TrainManager.ACTION_CONNECT_REQUEST)
        iFilter.addAction(TrainManager.ACTION_DISCONNECT_REQUEST)
        iFilter.addAction(TrainManager.ACTION_FIRMWARE_UPDATE_REQUEST)
        iFilter.addAction(TrainManager.ACTION_READ_CHARACTERISTIC)
        // Registered here and unregistered in onStop. Service events are therefore ignored while
        // the activity is stopped.
        bcManager.registerReceiver(bluetoothReceiver, iFilter)

        // Adapter state changes are system broadcasts, so they need a context-registered receiver
        // rather than LocalBroadcastManager.
        registerReceiver(globalReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))

        // Ensure we have authenticated with Firebase...
        if(mAuth != null) {
            // Runs on every onStart. A successful sign-in triggers mAuthListener, which attaches
            // the database listener.
            val authTask: Task<AuthResult>? = mAuth!!.signInAnonymously()
            if (authTask != null) {
                authTask.addOnCompleteListener(object : OnCompleteListener<AuthResult> {
                    override fun onComplete(task: Task<AuthResult>) {
                        log.info("signInAnonymously:onComplete:" + task.isSuccessful)

                        if(!task.isSuccessful) {
                            log.info("signInAnonymously: " + task.exception)
                            this@MainActivity.toast("Authentication failed")
                        }
                    }

                })

            }
        }
    }

    override fun onStop() {
        super.onStop()

        log.info("onStop")

        if(mAuth != null) {
            mAuth!!.removeAuthStateListener(mAuthListener)
        }
        dbListener?.let { dbRef?.removeEventListener(it) }

        // Must mirror the registrations in onStart. Unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(globalReceiver)

        // Unregister for broadcasts
        val bcManager = LocalBroadcastManager.getInstance(this)
        bcManager.unregisterReceiver(bluetoothReceiver)

        // Disconnect from services
        unbindService(mServiceConnection)
        // A normal unbind does not call onServiceDisconnected, so trainManager is still set here
        // and stopScanning still reaches the service.
        stopScanning()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_train_settings, menu)

        // TODO Add'l logic here to enable additional/different menus based on a preference
        return true
    }

    /**
     * After the ID cases, every item also falls through to the title checks below, and the result
     * comes from the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            R.id.action_scan -> {
                var bundle = Bundle()
                bundle.putString("action", "Scan")
                mAnalytics!!.logEvent("menu_selection", bundle)
                startScanning(true)
            }

            // Use PackageManager to retrieve the version info from the app manifest
            R.id.action_about -> {
                var bundle = Bundle()
                bundle.putString("action", "About")
                mAnalytics!!.logEvent("menu_selection", bundle)

                try {
                    val versInfo : PackageInfo = packageManager.getPackageInfo(packageName, 0)
                    val name = versInfo.versionName
                    val code = versInfo.versionCode

                    Toast.makeText(this, "App version is "+name+"(b"+code+")", Toast.LENGTH_SHORT).show()
                }
                // Not much we can do if an Exception was thrown. Just eat it.
                catch(e: Exception) {}
            }
            else -> {}
        }

        // Items that are matched by their title
        var label = item.title
        val fm = supportFragmentManager
        val isLargeLayout = true
        if(label == "Lights Dialog") {
            // Show the lights dialog fragment
            val lightsDialog = LightsDialog()
            if (isLargeLayout) {
                // The device is using a large layout, so show the fragment as a dialog
                lightsDialog.show(fm, "LightsDialog")
            } else {
                // The device is smaller, so show the fragment fullscreen
                val transaction = fm.beginTransaction()
                // To make it fullscreen, use the 'content' root view as the container
                // for the fragment, which is always the root view for the activity
                transaction.add(android.R.id.content, lightsDialog).addToBackStack(null).commit()
            }
        }
        else if(label == "Lights Activity"){
            val intent = Intent(this, LightsActivity::class.java)
            startActivity(intent)
        }
        else if(label == "Sounds") {
            val soundsDialog = SoundsDialog()
            if (isLargeLayout) {
                // The device is using a large layout, so show the fragment as a dialog
                soundsDialog.show(fm, "SoundsDialog")
            } else {
                // The device is smaller, so show the fragment fullscreen
                val transaction = fm.beginTransaction()
                // To make it fullscreen, use the 'content' root view as the container
                // for the fragment, which is always the root view for the activity
                transaction.add(android.R.id.content, soundsDialog).addToBackStack(null).commit()
            }
        }
        else if(label == "Tuning") {
            val tuningDialog = TuningDialog()
            if (isLargeLayout) {
                // The device is using a large layout, so show the fragment as a dialog
                tuningDialog.show(fm, "TuningDialog")
            } else {
                // The device is smaller, so show the fragment fullscreen
                val transaction = fm.beginTransaction()
                // To make it fullscreen, use the 'content' root view as the container
                // for the fragment, which is always the root view for the activity
                transaction.add(android.R.id.content, tuningDialog).addToBackStack(null).commit()
            }
        }
        else if(label == "Firmware") {
            startFirmwareActivity(null)
        }
        else if(label == "UI Test") {
            val intent = Intent(this, TestActivity::class.java)
            startActivity(intent)
        }
        else if(label == "Sound Test") {
            val intent = Intent(this, SoundTestActivity::class.java)
            startActivity(intent)
        }
        return super.onOptionsItemSelected(item)
    }


    /***************************************************************************
     * Local Methods
     **************************************************************************/
    /**
     * Checks the app permissions and asks for permission to access coarse
     * location, if needed.
     */
    private fun checkPermissions() {
        // Request code 42 identifies this request if a permission result is later delivered.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 42)
            }
        }
    }

    private fun gotoTrainControl(train: Train?) {
        // Only a connected train opens the control screen. A null or disconnected train is ignored
        // without feedback.
        if (train != null && train.isConnected) {
            // Show loading message, then load the next activity
            toast("Loading...")
            val intent = Intent(this, ControlActivity::class.java)
            intent.putExtra(Train.TRAIN_ID, train.ID)
            startActivity(intent)
        }
    }

    /**
     * bShowToast is true only for user-initiated scans (the menu, the first bind in the process).
     * A scan starts only when the service is bound and not already scanning, so repeated calls
     * start at most one scan.
     */
    private fun startScanning(bShowToast: Boolean) {
        if (bShowToast) {
            // If bShowToast then we know a user is prompting us to scan, so get the current
            // adapter state update the toast message accordingly
            val adapter = BluetoothAdapter.getDefaultAdapter()
            if (adapter != null) {
                // On a device with no Bluetooth adapter, no toast is shown.
                val msg = if (adapter.state == BluetoothAdapter.STATE_OFF)
                    "Bluetooth is currently off"
                else
                    "Starting scan..."
                Toast.makeText(this@MainActivity, msg, Toast.LENGTH_SHORT).show()
            }
        }

        if(trainManager != null) {
            if (!trainManager!!.isScanning) {
                trainManager!!.startScan()
            }
        }
    }

    private fun stopScanning() {
        if(trainManager != null) {
            if (trainManager!!.isScanning) {
                trainManager!!.stopScan()
            }
        }
    }

    /**
     * Rebuilds the shown list from the service and sets each train's oldFirmware flag. For
     * example, with latest 1.2, a train at 1.1 is marked old. A train at 1.2 is not marked, and
     * neither is a train still at 0.0 (version not read yet). Runs only while bound; the button
     * states below use whatever trainList already holds.
     */
    private fun updateUI() {
        // Clear list and refresh it to show updated data
        if(trainManager != null) {
            trainList!!.clear()
            for(t in trainManager!!.trainList.list) {
                if( latestFirmware != 0.0f && t.firmwareVersion != 0.0f && t.firmwareVersion < latestFirmware) {
                    t.oldFirmware = true
                }
                else {
                    t.oldFirmware = false
                }

                trainList!!.add(t)
            }

            adapter!!.notifyDataSetChanged()
        }

        // Disable/Enable the control buttons
        // Single control - Enable if at least 1 train is connected
        // Multiple control - Always disabled
        // Extras - Always enabled

        // How many are connected?
        // TODO I know I need to make a trainManager.getConnectedCount() or .getConnectedList() or something...
        var connectCount = 0
        for(t in trainList!!) {
            if(t.isConnected) {
                connectCount++
            }
        }

        // One train connected and several connected give the same result. Multiple stays disabled
        // and extras stays enabled in every branch.
        if(connectCount == 1) {
            // There is exactly 1 train connected, so enable a single control
            findViewById<MyImageButton>(R.id.button_single).isEnabled = true

            // Multiple trains support
            findViewById<MyImageButton>(R.id.button_multiple).isEnabled = false

            // Extras
            findViewById<MyImageButton>(R.id.button_extras).isEnabled = true
        }
        else if(connectCount > 0) {
            // There's more than 1 train connected, so the single button shows one of the connected trains
            findViewById<MyImageButton>(R.id.button_single).isEnabled = true

            // Multiple trains support
            findViewById<MyImageButton>(R.id.button_multiple).isEnabled = false

            // Extras
            findViewById<MyImageButton>(R.id.button_extras).isEnabled = true
        }
        else {
            // No trains are connected, so disable the single and multiple control buttons
            findViewById<MyImageButton>(R.id.button_single).isEnabled = false
            findViewById<MyImageButton>(R.id.button_multiple).isEnabled = false
            findViewById<MyImageButton>(R.id.button_extras).isEnabled = true
        }

        // For the ezapp flavor set the title and replace the background image,
        // otherwise hide the header layout
        if(BuildConfig.FLAVOR.equals("ezapp", true)) {
            title = "Bachmann E-Z\u00AE App"
            val rl = findViewById<RelativeLayout>(R.id.root)
            rl.setBackgroundResource(R.drawable.bg_main)
        }
        else {
            val hl = findViewById<LinearLayout>(R.id.header)
            hl.visibility = View.INVISIBLE
        }
    }

    private fun startFirmwareActivity(train: Train?) {
        if(train != null) {
            val newIntent = Intent(this, FirmwareActivity::class.java)
            newIntent.putExtra(TrainManager.TRAIN_ID, train.ID)
            startActivity(newIntent)
        }
    }


    /**
     * Gets the latest firmware version information and updates the
     * `latestFirmware` global variable.
     *
     * TODO This might better be an online firmware service?
     */
    private fun getFirmwareInfo() {
        // Network Request Queue to get firmware info
        val requestQueue = Volley.newRequestQueue(this)

        // Get the version information response
        val url = "https://www.firmware-host.example/firmware/version.xml"
        // Volley delivers the listeners on the main thread, which is what lets parseFirmwareInfo
        // call updateUI and touch views.
        val xmlRequest = StringRequest(Request.Method.GET, url,
            Response.Listener<String> { response ->
                log.info("FW Response: "+response)
                parseFirmwareInfo(response)
                requestQueue.stop()
            },
            Response.ErrorListener { error ->
                log.info("FW Error: "+error)
                requestQueue.stop()
            })

        requestQueue.add(xmlRequest)
    }

    /**
     * Parses out the firmware version information specified from
     * the Volley XML request [response] and stores the result in
     * the [latestFirmware] global variable for future use
     * by the rest of the app.
     *
     * @param[response] The XML string response from the firmware
     * version info request
     */
    private fun parseFirmwareInfo(response: String) {
        // Hold the firmware information
        val fi = HashMap<String, Any?>()

        // Expects a property list whose root is a dictionary. If the "version" key is missing or
        // not a number, latestFirmware keeps its previous value. For example, a version of 1.25 is
        // stored as 1.25f.
        try {
            // This should be just two keys:
            // version - Number to differentiate between each build
            // description - Any human readable string.
            var props = PropertyListParser.parse(response.toByteArray(Charsets.UTF_8)) as? NSDictionary
            log.info("We parsed as " + props.toString())

            val versionNode: NSNumber? = props?.objectForKey("version") as? NSNumber
            if (versionNode != null) {
                fi.put("version", versionNode.doubleValue())
                latestFirmware = versionNode.floatValue()
            }

            // The description is only kept in the local map; no other state changes.
            val descNode: NSString? = props?.objectForKey("description") as? NSString
            if (descNode != null) {
                fi.put("description", descNode.toString())
            }

            val jProps: Any? = props?.toJavaObject()
            if (jProps != null) {
                log.info("Java version of prop list: " + jProps.toString())
            }

        }
        catch (e: ParserConfigurationException) {
            e.printStackTrace()
        } catch (e: ParseException) {
            e.printStackTrace()
        } catch (e: SAXException) {
            e.printStackTrace()
        } catch (e: PropertyListFormatException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            // Refresh the UI to identify trains with old firmware if
            // any are connected...
            updateUI()
        }
    }


    /***************************************************************************
     * Local Classes
     **************************************************************************/
    companion object {
        /**
         * Convenience method to get a gray scale version of the specified image.
         * @param drawable The image to convert, may be null
         * @return The mutated gray scale image, or null if [drawable] is null
         */
        fun convertDrawableToGrayScale(drawable: Drawable?): Drawable? {
            // mutate() gives this drawable its own state, so the filter does not tint other
            // drawables loaded from the same resource. SRC_IN paints gray while keeping the
            // image's alpha.
            if (drawable == null) {
                return null
            }

            val res = drawable.mutate()
            res.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN)
            return res
        }

        /**
         * Lives in the companion object, so it is process-wide. Only the first bind after the
         * process starts shows the scan toast, not each new activity instance.
         */
        private var firstTime = true
        val log: Logger = Logger.getLogger("MainActivity")
    }


    /***************************************************************************
     * Event Listeners & Receivers
     **************************************************************************/
    private val mServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast only holds for TrainManager's in-process LocalBinder.
            trainManager = (service as TrainManager.LocalBinder).service
            updateUI()

            // Start scanning unless we're already
            startScanning(firstTime)

            // Set this to false so that we won't show the toast message next time
            firstTime = false

            // Initialize the default sounds
            Sounds.sequencerInit(Sounds.Scheme.Diesel)
            // Both sound schemes are initialized again on every service connection.
            Sounds.sequencerInit(Sounds.Scheme.Steam)
        }

        // Only called when the service is lost unexpectedly, not on unbindService.
        override fun onServiceDisconnected(className: ComponentName) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            stopScanning()
            trainManager = null
        }
    }

    /**
     * A single control button was clicked. Inspect the current [trainList] and pick
     * a connected train from it. Finally, call [gotoTrainControl] to display
     * the detail view.
     */
    private val singleListener = object : View.OnClickListener {
        // theTrain ends as the last train in list order that either matches lastConnectedTrain or
        // is connected. A matching lastConnectedTrain is taken even if disconnected;
        // gotoTrainControl then does nothing.
        override fun onClick(v: View) {
            var theTrain: Train? = null
            for (t in trainList!!) {
                // Take the last connected train when it is in the list
                if( lastConnectedTrain != TrainManager.INVALID_ID && t.ID == lastConnectedTrain) {
                    theTrain = t
                    continue
                }

                if (t.isConnected) {
                    theTrain = t
                }
            }

            // Goto the control activity
            gotoTrainControl(theTrain)
        }
    }

    /**
     * Starts the [MultiActivity] so that the user can control more than
     * one train at a time.
     */
    private val multipleListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            val newIntent = Intent(this@MainActivity, MultiActivity::class.java)
            startActivity(newIntent)
        }
    }

    /**
     * Starts the [ExtrasActivity] for a connected train, assuming
     * at least one train is connected.
     */
    private val extrasListener = object : View.OnClickListener {
        // Uses the same selection as the single button, but only requires a non-null train, not a
        // connected one.
        override fun onClick(v: View) {
            var theTrain: Train? = null
            for (t in trainList!!) {
                // Take the last connected train when it is in the list
                if( lastConnectedTrain != TrainManager.INVALID_ID && t.ID == lastConnectedTrain) {
                    theTrain = t
                    continue
                }

                if (t.isConnected) {
                    theTrain = t
                }
            }

            if(theTrain != null) {
                val newIntent = Intent(this@MainActivity, ExtrasActivity::class.java)
                newIntent.putExtra(Train.TRAIN_ID, theTrain.ID)
                startActivity(newIntent)
            }
        }
    }

    /**
     * Show the help information to the user with the [HelpActivity] for the ezapp
     * flavor, or the [AssistanceActivity] otherwise.
     */
    private val helpListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            if(BuildConfig.FLAVOR.equals("ezapp", true)) {
                // Show the E-Z App specific help info
                val newIntent = Intent(this@MainActivity, HelpActivity::class.java)
                startActivity(newIntent)
            }
            else {
                // Show the assistance screen
                val newIntent = Intent(this@MainActivity, AssistanceActivity::class.java)
                startActivity(newIntent)
            }
        }
    }

    private val onItemClicked = object : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
            Log.i("TrainController", "onItemClick")
            // position indexes trainList directly because the adapter is backed by that list.
            val t = trainList!![position]
            gotoTrainControl(t)
        }
    }

    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // INVALID_ID when the broadcast carries no train ID.
            val trainId = intent.getIntExtra(TrainManager.TRAIN_ID, TrainManager.INVALID_ID)

            if (action == TrainManager.ACTION_BLE_NOT_SUPPORTED) {
                Toast.makeText(this@MainActivity, "This device does not support Bluetooth Smart", Toast.LENGTH_SHORT).show()
            } else if (action == TrainManager.ACTION_BLE_NOT_ON) {
                Toast.makeText(this@MainActivity, "Bluetooth currently powered off. Turn on and come back", Toast.LENGTH_LONG).show()
            } else if (action == TrainManager.ACTION_FOUND || action == TrainManager.ACTION_UNFOUND) {
                if (trainId != TrainManager.INVALID_ID) {
                    // Update the outer display
                    updateUI()
                }
            } else if (action == TrainManager.ACTION_CONNECT_REQUEST) {
                if (trainId != TrainManager.INVALID_ID) {
                    // Assumes the service is bound. These broadcasts come from TrainManager
                    // itself.
                    val thisTrain: Train? = trainManager!!.getTrain(trainId)
                    if (thisTrain != null) {
                        if (!thisTrain.isConnected) {
                            trainManager!!.connect(thisTrain)
                        }
                    } else {
                        adapter!!.notifyDataSetChanged()

                        // TODO And do we find out "who" just lost connect?
                        updateUI()
                    }
                }
            } else if (action == TrainManager.ACTION_DISCONNECT_REQUEST) {
                if (trainId != TrainManager.INVALID_ID) {
                    val thisTrain: Train? = trainManager!!.getTrain(trainId)
                    if (thisTrain != null) {
                        // shutdown(true) is called even when the train is not connected;
                        // disconnect happens only for a connected train.
                        thisTrain.shutdown(true)
                        if (thisTrain.isConnected) {
                            trainManager!!.disconnect(thisTrain.ID)
                        }
                    } else {
                        // And do we find out "who" just lost connect?
                        adapter!!.notifyDataSetChanged()
                        updateUI()
                    }
                }
            } else if (action == TrainManager.ACTION_CONNECTED || action == TrainManager.ACTION_DISCONNECTED) {
                adapter!!.notifyDataSetChanged()

                var thisTrain: Train? = null
                if (trainId != TrainManager.INVALID_ID) {
                    thisTrain = trainManager!!.getTrain(trainId)
                }

                // Called whether we connected or disconnected, so
                // let the user know something happened
                Sounds.playSound(Sounds.SFX.beep)

                // The action is either Connection or Disconnection
                if (action == TrainManager.ACTION_CONNECTED) {
                    // thisTrain is null when the ID is invalid or unknown to the service.
                    // lastConnectedTrain is still updated.
                    thisTrain?.startup()
                    lastConnectedTrain = trainId
                } else if (action == TrainManager.ACTION_DISCONNECTED) {
                    // If the disconnected train is the last connected one, forget it
                    // and re-pick it from the still connected trains.
                    if (trainId == lastConnectedTrain) {
                        lastConnectedTrain = TrainManager.INVALID_ID
                        for (t in trainList!!) {
                            if (t.isConnected) {
                                lastConnectedTrain = t.ID
                            }
                        }
                    }
                }

                // Update the outer display
                updateUI()
            } else if (action == TrainManager.ACTION_READ_CHARACTERISTIC) {
                val characteristic = intent.getStringExtra("Characteristic")
                // The extension equals on a nullable String returns false for a missing extra
                // instead of throwing.
                if (characteristic.equals(TrainManager.TrainFirmwareVersion, ignoreCase = true)) {
                    // Refresh the UI now that the firmware version is known
                    updateUI()
                }
            } else if (action == TrainManager.ACTION_FIRMWARE_UPDATE_REQUEST) {
                if (trainId != TrainManager.INVALID_ID) {
                    val thisTrain: Train? = trainManager!!.getTrain(trainId)

                    // Only a connected train can be updated
                    if (thisTrain != null && thisTrain.isConnected) {
                        startFirmwareActivity(thisTrain)
                    }
                }
            }
        }
    }

    private val globalReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                val adapter = BluetoothAdapter.getDefaultAdapter()
                log.info("Bluetooth state changed to " + adapter.state)
                val state = adapter.state

                // Intermediate states such as turning on or off only log. Scanning changes only on
                // the final on or off state.
                when (state) {
                    BluetoothAdapter.STATE_OFF -> {
                        Toast.makeText(this@MainActivity, "Bluetooth disconnected. Scanning off...", Toast.LENGTH_SHORT).show()
                        stopScanning()
                    }
                    BluetoothAdapter.STATE_ON -> {
                        Toast.makeText(this@MainActivity, "Bluetooth connected. Scanning...", Toast.LENGTH_SHORT).show()
                        startScanning(false)
                    }
                    else -> {
                        log.info("unhandled bluetooth state")
                    }
                }
            }
        }
    }
}
