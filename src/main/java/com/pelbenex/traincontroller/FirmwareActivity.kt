/*
 * Updates the firmware of a train's Bluetooth LE controller. onCreate binds to TrainManager,
 * starts the Rigado Bluetooth stack, and downloads a firmware image and a version plist. Pressing
 * the update button starts a scan filtered by the DFU service UUID and asks TrainManager to put
 * the train into DFU. The callbacks then chain in order: a device named "RigDfu" is connected, its
 * services are discovered, and RigFirmwareUpdateManager streams either the downloaded image or a
 * bundled raw resource. The shared `updater` field is non-null while a transfer runs, and
 * navigation checks it before letting the user leave.
 */
package com.pelbenex.traincontroller

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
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
import com.rigado.rigablue.IRigFirmwareUpdateManagerObserver
import com.rigado.rigablue.IRigLeBaseDeviceObserver
import com.rigado.rigablue.IRigLeConnectionManagerObserver
import com.rigado.rigablue.IRigLeDiscoveryManagerObserver
import com.rigado.rigablue.RigAvailableDeviceData
import com.rigado.rigablue.RigCoreBluetooth
import com.rigado.rigablue.RigDeviceRequest
import com.rigado.rigablue.RigFirmwareUpdateManager
import com.rigado.rigablue.RigLeBaseDevice
import com.rigado.rigablue.RigLeConnectionManager
import com.rigado.rigablue.RigLeDiscoveryManager

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.text.ParseException
import java.util.HashMap
import java.util.logging.Logger

import javax.xml.parsers.ParserConfigurationException

import kotlin.text.Charsets

import org.xml.sax.SAXException

/**
 * Implements every observer interface itself, so each stage registers `this` and receives the next
 * callback in the discovery, connection, service discovery and update chain.
 */
class FirmwareActivity : AppCompatActivity(), ServiceConnection, IRigLeDiscoveryManagerObserver, IRigLeConnectionManagerObserver, IRigLeBaseDeviceObserver, IRigFirmwareUpdateManagerObserver {
    companion object {
        val log = Logger.getLogger("FirmwareActivity")

    }

    /**
     * Read from the launching intent in onCreate and reset to INVALID_ID when the service
     * disconnects.
     */
    var trainID = TrainManager.INVALID_ID
    /**
     * Resolved only in onServiceConnected, which runs after the asynchronous bind. It must be set
     * before the scan branch of the button runs, because that branch unwraps it with !!.
     */
    var train: Train? = null
    var trainManager: TrainManager? = null
    /**
     * Holds the matching advertisement between discovery and the connection result. It is cleared
     * when a new scan starts and when the connection succeeds.
     */
    var potentialDevice: RigAvailableDeviceData? = null
    /**
     * Set in didConnectDevice and cleared in didDisconnectDevice. CANCEL and onDestroy disconnect
     * it only when it is non-null.
     */
    var connectedDevice: RigLeBaseDevice? = null
    /**
     * Non-null from discoveryDidComplete until the update finishes or the device disconnects.
     * Back, home and the firmware-type menu all treat it as the "transfer in progress" flag.
     */
    var updater: RigFirmwareUpdateManager? = null
    /**
     * Last successfully downloaded image. While it is null, getFirmwareStream falls back to the
     * raw resource.
     */
    var firmware: ByteArray? = null
    /**
     * Discovery filter passed to RigDeviceRequest; only devices matching this service are
     * reported.
     */
    val BTLE_SERVICE_UUID = "00001530-1212-efde-1523-785feabcd123"
    /**
     * Chooses the download URL in downloadFirmware. The menu sets it to "Normal", "Test" or
     * "Internal".
     */
    var firmwareType: String = "Normal"
    /**
     * Starts at 0f rather than null, so the display check in parseFirmwareInfo's finally block
     * effectively waits only on fwInfo.
     */
    var fwVersion: Float? = 0f
    var fwInfo: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_firmware)

        val intent = Intent(this, TrainManager::class.java)
        // The bind completes later, in onServiceConnected. Until then trainManager and train are
        // null.
        bindService(intent, this, Context.BIND_AUTO_CREATE)

        trainID = getIntent().getIntExtra(TrainManager.TRAIN_ID, TrainManager.INVALID_ID)

        // The context must be set before init() on the shared RigCoreBluetooth instance.
        RigCoreBluetooth.getInstance().setContext(getApplicationContext())
        RigCoreBluetooth.getInstance().init()
        var connMgr = RigLeConnectionManager.getInstance()
        if (connMgr != null)
            connMgr.setObserver(this)

        // Both downloads start at once, each on its own request queue. The image and the version
        // text arrive independently and in either order.
        downloadFirmware()

        getFirmwareInfo()

        val btn = findViewById<Button>(R.id.button_update)
        btn.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val btn = v as? Button

                        // The button's current label acts as the state. Any other label starts a
                        // scan, updateStatus with error 0 switches the label to "CANCEL", and
                        // CANCEL switches it to "RETURN HOME". Labels must match these literals
                        // exactly to take those branches.
                        when (btn?.text) {
                            "RETURN HOME" ->
                                finish()

                            "CANCEL" ->
                                if (connectedDevice != null) {
                                    // After requesting the disconnect, the handler is invoked
                                    // directly so connectedDevice and updater are cleared and the
                                    // fail sound plays immediately.
                                    RigLeConnectionManager.getInstance().disconnectDevice(connectedDevice)
                                    didDisconnectDevice(connectedDevice?.bluetoothDevice)
                                    btn?.text = "RETURN HOME"
                                }
                            else -> {
                                // Clears any earlier candidate so the next "RigDfu" advertisement
                                // becomes the one connected.
                                potentialDevice = null
                                // Scans for the DFU service UUID with a 20000 limit; when the
                                // limit expires the library calls discoveryDidTimeout.
                                val constraints = RigDeviceRequest(arrayOf(BTLE_SERVICE_UUID), 20000)
                                constraints.setObserver(this@FirmwareActivity)
                                var disMgr = RigLeDiscoveryManager.getInstance()
                                disMgr.startDiscoverDevices(constraints)
                                // The DFU request to TrainManager is sent while the scan is
                                // running; the scan itself only acts on a device named "RigDfu".
                                trainManager?.setDFU(train!!, 0x00E5E7)
                            }
                        }
                    }
                })
    }


    /**
     * Tears down in this order: unbind from TrainManager, silence the firmware sounds, drop any
     * open connection, then shut down the shared Bluetooth stack.
     */
    override fun onDestroy() {
        super.onDestroy()
        unbindService(this)
        Sounds.stopSound(Sounds.Firmware.ambient, true)
        Sounds.stopSound(Sounds.Firmware.loop)
        if (connectedDevice != null) {
            RigLeConnectionManager.getInstance().disconnectDevice(connectedDevice)
        }
        RigCoreBluetooth.getInstance().finish()
    }

    /**
     * Back navigation is refused with a toast for as long as `updater` is set.
     */
    override fun onBackPressed() {
        if (updater == null)
            super.onBackPressed()
        else {
            Toast.makeText(this, "Updating. Cannot leave until done or you cancel", Toast.LENGTH_SHORT).show()
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return false
    }

    /**
     * While a transfer runs, home is blocked. Any other item only falls through to the superclass.
     * Otherwise a firmware-type item sets firmwareType, checks the item, and starts a new
     * download; an unknown id also re-downloads, keeping the previous type.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home ->
                if (updater == null)
                    super.onOptionsItemSelected(item)
                else {
                    Toast.makeText(this, "Updating. Cannot leave until done or you cancel", Toast.LENGTH_SHORT).show()
                    true
                }
            else -> {
                if (updater == null) {
                    when (item?.itemId) {
                        R.id.action_normal -> {
                            firmwareType = "Normal"
                        }
                        R.id.action_test -> {
                            firmwareType = "Test"
                        }
                        R.id.action_internal -> {
                            firmwareType = "Internal"
                        }
                    }
                    item?.isChecked = true
                    // The current `firmware` stays in use until the new download succeeds and
                    // replaces it.
                    downloadFirmware()
                }
                super.onOptionsItemSelected(item)
            }
        }
    }

    //*************************************************************************************************************************************************
    //
    // Extend ServiceConnection functions
    //
    //*************************************************************************************************************************************************

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        // The cast relies on TrainManager returning its LocalBinder, so this works only for the
        // in-process bound service.
        trainManager = (service as TrainManager.LocalBinder).service
        train = trainManager?.getTrain(trainID)
        findViewById<TextView>(R.id.text_name).text = train?.name
        // Stops TrainManager's own scan once this screen has the service; nothing shown here
        // restarts it.
        trainManager?.stopScan()

    }

    /**
     * After this, trainID is INVALID_ID, so a later reconnect would not find the train again.
     */
    override fun onServiceDisconnected(name: ComponentName?) {
        train = null
        trainID = TrainManager.INVALID_ID
        trainManager = null
    }


    //*************************************************************************************************************************************************
    //
    // Extend IRigLeDiscoveryManagerObserver functions
    //
    //*************************************************************************************************************************************************


    override fun didDiscoverDevice(device: RigAvailableDeviceData?) {
        log.info("didDiscoverDevice")
        var name = device?.bluetoothDevice?.name

        // The match is an exact name comparison. Other devices are ignored and the scan keeps
        // running until it times out.
        if (name == "RigDfu") {
            potentialDevice = device
            var disMgr = RigLeDiscoveryManager.getInstance()
            // Discovery stops before the connection is attempted. The 5000 limit on connectDevice
            // leads to deviceConnectionDidTimeout if it is not met.
            disMgr.stopDiscoveringDevices()

            var connMgr = RigLeConnectionManager.getInstance()
            connMgr.setObserver(this)
            connMgr.connectDevice(potentialDevice, 5000)
            runOnUiThread {
                findViewById<TextView>(R.id.text_status).text = "Connecting..."
            }
        }
    }

    override fun discoveryDidTimeout() {
        log.info("discoveryDidTimeout")
        runOnUiThread {
            findViewById<TextView>(R.id.text_status).text = "Scanning Timeout. Go back to Main Activity and try again."
        }
    }

    //*************************************************************************************************************************************************
    //
    // Extend IRigLeConnectionManagerObserver functions
    //
    //*************************************************************************************************************************************************


    override fun didConnectDevice(device: RigLeBaseDevice?) {
        log.info("didConnectDevice")
        potentialDevice = null
        connectedDevice = device
        connectedDevice?.setObserver(this)
        // Service discovery must finish before a transfer can start; discoveryDidComplete picks up
        // from here.
        connectedDevice?.runDiscovery()
        runOnUiThread {
            findViewById<TextView>(R.id.text_status).text = "Discovering..."
        }
    }

    override fun didDisconnectDevice(btDevice: BluetoothDevice?) {
        log.info("didDisconnectDevice")

        // The fail sound and the clearing of `updater` happen only when a transfer was running.
        // The check runs inside the UI-thread block, where `updater` is also cleared.
        connectedDevice = null
        runOnUiThread {
            findViewById<TextView>(R.id.text_status).text = "Disconnected"
            if (updater != null) {
                Sounds.stopSound(Sounds.Firmware.ambient, true)
                Sounds.stopSound(Sounds.Firmware.loop)
                Sounds.playSound(Sounds.Firmware.fail)
                updater = null
            }
        }
    }

    override fun deviceConnectionDidFail(device: RigAvailableDeviceData?) {
        log.info("deviceConnectionDidFail")
        runOnUiThread {
            findViewById<TextView>(R.id.text_status).text = "Connection Failed"
        }
    }

    override fun deviceConnectionDidTimeout(device: RigAvailableDeviceData?) {
        log.info("deviceConnectionDidTimeout")
        runOnUiThread {
            findViewById<TextView>(R.id.text_status).text = "Connection Timed Out"
        }
    }

    //*************************************************************************************************************************************************
    //
    // Extend IRigLeBaseDeviceObserver functions
    //
    //*************************************************************************************************************************************************


    override fun didUpdateValue(device: RigLeBaseDevice?, characteristic: BluetoothGattCharacteristic?) {
    }

    override fun didUpdateNotifyState(device: RigLeBaseDevice?, characteristic: BluetoothGattCharacteristic?) {
    }

    override fun didWriteValue(device: RigLeBaseDevice?, characteristic: BluetoothGattCharacteristic?) {
    }

    /**
     * `updater` is assigned before updateFirmware, so progress and status callbacks find it set.
     * The transfer targets connectedDevice, not the `device` argument.
     */
    override fun discoveryDidComplete(device: RigLeBaseDevice?) {
        updater = RigFirmwareUpdateManager()
        updater?.setObserver(this)
        // If no firmware has been downloaded and the raw resource is absent, getFirmwareStream
        // returns null and that null is passed to the updater.
        updater?.updateFirmware(connectedDevice, getFirmwareStream(), null, null)

        runOnUiThread {
            findViewById<TextView>(R.id.text_status).text = "Connected and Ready. Starting transfer..."
        }
    }

    override fun bluetoothPowerStateChanged(enabled: Boolean) {
        log.info("bluetoothPowerStateChanged")
    }

    override fun bluetoothDoesNotSupported() {
        log.info("bluetoothDoesNotSupported")
        runOnUiThread {
            findViewById<TextView>(R.id.text_status).text = "Bluetooth Smart not supported"
        }
    }

    //*************************************************************************************************************************************************
    //
    // Extend IRigFirmwareUpdateManagerObserver functions
    //
    //*************************************************************************************************************************************************
    override fun updateProgress(progress: Int) {
        log.info("updateProgress: " + progress)
        runOnUiThread {
            findViewById<TextView>(R.id.text_status).text = "Progress " + progress + "%"
            findViewById<ProgressBar>(R.id.progressBar).setProgress(progress)
            // Pitch rises linearly with progress: 0 gives 1.0, 50 gives 1.5, and 100 gives 2.0.
            val pitch = 1f + (progress / 100f)
            Sounds.setPitch(Sounds.Firmware.loop, pitch)
        }
    }

    override fun updateStatus(status: String?, error: Int) {
        log.info("updateStatus: " + status + ", " + error)
        runOnUiThread {
            // A non-zero error shows only the code; otherwise the status string is shown, and a
            // null status prints as "null".
            findViewById<TextView>(R.id.text_status).text = if (error != 0) "Error: " + error else status.toString()
            // This block runs on every status report with error 0, so the label change and the
            // sound calls repeat with each one.
            if (error == 0) {
                findViewById<Button>(R.id.button_update).text = "CANCEL"
                findViewById<ImageView>(R.id.image_middle).visibility = View.VISIBLE
                Sounds.playSound(Sounds.Firmware.loop, true)
                Sounds.playSound(Sounds.Firmware.ambient, true, true)
            }
        }

    }

    override fun didFinishUpdate() {
        log.info("didFinishUpdate!!")
        runOnUiThread {
            findViewById<TextView>(R.id.text_status).text = "Update Complete! Restarting Device."
            Sounds.stopSound(Sounds.Firmware.ambient, true)
            Sounds.stopSound(Sounds.Firmware.loop)
            Sounds.playSound(Sounds.Firmware.done)
            // `updater` is cleared before finish(), and onDestroy then disconnects connectedDevice
            // if it is still set.
            updater = null
            finish()
        }

    }


    //*************************************************************************************************************************************************
    //
    // Extend Other Functions
    //
    //*************************************************************************************************************************************************


    private fun parseFirmware(data: String) {
        // Writes the UTF-8 bytes of the string to firmware.bin in the app's files directory,
        // replacing any earlier file.
        val f = File(baseContext.filesDir, "firmware.bin")
        f.writeBytes(data.toByteArray(Charsets.UTF_8))
    }

    private fun downloadFirmware() {
        // Each call creates its own queue, and both response listeners stop it after the single
        // request.
        val queue = Volley.newRequestQueue(this)
        var url = "http://www.modelloco.example/firmware/signed_application.bin"
        if (firmwareType == "Test")
            url = "http://www.modelloco.example/firmware/test/signed_application.bin"
        else if (firmwareType == "Internal")
            url = "http://www.modelloco.example/firmware/internal/signed_application.bin"


        val fwRequest = ByteArrayRequest(url,
                Response.Listener<ByteArray> { response ->
                    log.info("FW Response Size: " + response.size)

                    // `firmware` is replaced only on success. A failed download leaves the
                    // previous image, or null, in place.
                    firmware = response
                    Toast.makeText(this, "Firmware downloaded and ready.", Toast.LENGTH_SHORT).show()
                    queue.stop()
                },
                Response.ErrorListener { error ->
                    log.info("FW Error: " + error)
                    Toast.makeText(this, "Firmware download failed.", Toast.LENGTH_SHORT).show()
                    queue.stop()

                })


        queue.add(fwRequest)
    }

    // Prefers the downloaded image, falling back to the bundled raw resource
    private fun getFirmwareStream(): InputStream? {
        if (firmware != null)
            return ByteArrayInputStream(firmware!!)
        else {
            // getIdentifier returns 0 when the package has no raw "signed_application", and the
            // method then returns null.
            val id = resources.getIdentifier("signed_application", "raw", getPackageName())
            if (id != 0)
                return resources.openRawResource(id)
        }
        return null
    }

    private fun saveFirmware(data: ByteArray) {
        // Writes the raw bytes to firmware2.bin, overwriting any previous file.
        val f = File(baseContext.filesDir, "firmware2.bin")
        f.writeBytes(data)
    }

    private fun getFirmwareInfo() {
        // Same single-request queue pattern as downloadFirmware; a failed request is only logged.
        val queue = Volley.newRequestQueue(this)
        val url = "http://www.modelloco.example/firmware/version.xml"

        // Request a string response from the provided URL.
        val stringRequest = StringRequest(Request.Method.GET, url,
                Response.Listener<String> { response ->
                    log.info("FW Response: " + response)

                    parseFirmwareInfo(response)
                    queue.stop()
                },
                Response.ErrorListener { error ->
                    log.info("FW Error: " + error)
                    queue.stop()
                })

        queue.add(stringRequest)
    }

    private fun parseFirmwareInfo(response: String) {
        // Collects the parsed values locally; the fields fwVersion and fwInfo carry the results
        // out of the method.
        val fi: HashMap<String, Any?> = HashMap<String, Any?>()
        try {
            val data = response.toByteArray(Charsets.UTF_8)
            // A root that is not a dictionary, or a missing or mistyped key, leaves that value
            // unset.
            val rootDict = PropertyListParser.parse(data) as? NSDictionary

            log.info("We parsed as " + rootDict.toString())
            // The safe casts mean a wrong type or a missing key simply skips that value, without
            // raising an error.
            val version = rootDict?.objectForKey("version") as? NSNumber
            if (version != null) {
                fi.put("version", version.doubleValue())
                // A plist version of 1.2, for example, is stored both as a double in the map and
                // as 1.2f in fwVersion.
                fwVersion = version.floatValue()
            }
            val description = rootDict?.objectForKey("description") as? NSString
            if (description != null) {
                fi.put("description", description.toString())
                fwInfo = description.toString()
            }


            // Converting to Java objects is used here only for logging.
            val dict = rootDict?.toJavaObject()
            if (dict != null)
                log.info("Java version of prop list: " + dict.toString())


        } catch (ex: ParserConfigurationException) {
            ex.printStackTrace()
        } catch (ex: ParseException) {
            ex.printStackTrace()
        } catch (ex: SAXException) {
            ex.printStackTrace()
        } catch (ex: PropertyListFormatException) {
            ex.printStackTrace()
        } catch (ex: IOException) {
            ex.printStackTrace()
        } finally {
            // The finally block runs even after a parse exception. Because fwVersion starts at 0f,
            // a plist with a description but no version shows "Firmware v0.0".
            if (fwVersion != null && fwInfo != null)
                findViewById<TextView>(R.id.text_whatsnew).setText("Firmware v" + fwVersion + "\n\n" + fwInfo)

        }
    }


}
