/*
 * Shows a list of songs fetched over HTTP with Volley, and plays a chosen song as a sound plus a
 * timed script of train commands for speed, lights, horn, bell and flashing. The song index and
 * each song's script arrive as property lists, which dd-plist parses into songList and songs. Each
 * download is saved in SharedPreferences, so a failed request falls back to the last saved copy.
 * The train is found once the bound TrainManager service connects, by matching the ID passed in
 * the launching intent. Playback runs on background timers that call performEvent, which updates
 * views through runOnUiThread and sends commands through trainManager only when a train was
 * matched.
 */
package com.pelbenex.traincontroller

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.dd.plist.NSArray
import com.dd.plist.NSDictionary
import com.dd.plist.NSNumber
import com.dd.plist.NSString
import com.dd.plist.PropertyListFormatException
import com.dd.plist.PropertyListParser

import java.io.IOException
import java.text.ParseException
import java.util.Date
import java.util.Timer
import java.util.logging.Logger

import javax.xml.parsers.ParserConfigurationException

import kotlin.concurrent.fixedRateTimer

import kotlinx.android.synthetic.main.activity_christmas.*

import org.xml.sax.SAXException

class ChristmasActivity : AppCompatActivity() {

//----- properties
    private lateinit var trainManager : TrainManager
    /**
     * Stays null until onServiceConnected finds a train whose ID equals trainID. Every command
     * helper checks it first, so with no match no command reaches trainManager.
     */
    private var train : Train? = null
    /**
     * The 100 ms timer that steps through the current song's events; playSong, stopSong and
     * onDestroy cancel it.
     */
    private var activeTimer : Timer? = null
    /**
     * Toggles the lights while a LightFlashOn event is in effect; flashOn replaces it, and
     * flashOff cancels and clears it.
     */
    var flashTimer  : Timer? = null

    /**
     * Rows of the list, in parse order. The adapter reads this list directly, so updateUI must run
     * after it changes.
     */
    private var songList = mutableListOf<Song>()
    /**
     * Parsed event scripts keyed by the song's Filename. parseSong fills it when a row is tapped,
     * and performSong reads it.
     */
    private var songs = mutableMapOf<String, List<SongEvent>>()

    /**
     * The row last tapped, used by the play button when the list reports no selected item; it is 0
     * before any tap.
     */
    private var selectedIndex = 0
    /**
     * Read from the launching intent in onCreate, which runs before onStart binds the service, so
     * it is set by the time onServiceConnected compares IDs.
     */
    private var trainID : Int = TrainManager.INVALID_ID

//----- lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_christmas)

        // The request is asynchronous, so the list shows empty until parseSongList fills songList
        // and calls updateUI.
        getSongList()

        // Only logs the names of the bundled sound files.
        listAssets("sounds/xmas")

        val songAdapter = SongListAdapter(this)
        list_songs.adapter = songAdapter
        list_songs.setOnItemClickListener( object : android.widget.AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView : android.widget.AdapterView<*>, view : View, i : Int, l : Long) {
                log.info( "item clicked")
                // Tapping a row also fetches that song's script, so a row must be tapped before
                // play can run its events.
                selectedIndex = i
                view.isSelected = true
                val song = songList[i]
                this@ChristmasActivity.getSong(song.filename)
            }
        })

        button_play.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                // If the list has no selected item, the row at selectedIndex is used instead.
                var target = list_songs.getSelectedItem() as Song?
                if (target == null) {
                    target = list_songs.getItemAtPosition(selectedIndex) as Song?
                }
                if ( target != null) {
                    playSong(target)
                }
            }
        })

        this.trainID = intent.getIntExtra(Train.TRAIN_ID, TrainManager.INVALID_ID)
    }


    override fun onStart() {
        super.onStart()

        // Binding here and unbinding in onStop keep the pair balanced; the train is known only
        // after onServiceConnected runs.
        bindService(Intent(this, TrainManager::class.java), mServiceConnection, Context.BIND_AUTO_CREATE)

        val bcManager =  LocalBroadcastManager.getInstance(this)
        val filter = IntentFilter()
        filter.addAction(TrainManager.ACTION_CONNECTED)
        filter.addAction(TrainManager.ACTION_DISCONNECTED)
        // Unregistered in onStop. Both actions reach bluetoothReceiver.
        bcManager.registerReceiver(bluetoothReceiver, filter)
    }

    override fun onStop() {
        super.onStop()
        val bcManager =  LocalBroadcastManager.getInstance(this)
        bcManager.unregisterReceiver(bluetoothReceiver)
        unbindService(mServiceConnection)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The song's timers end with the screen, so nothing drives the train or its views after it.
        this.activeTimer?.cancel()
        this.flashTimer?.cancel()
    }

    /**
     * Redraws every row from songList and scrolls back to the top; bluetoothReceiver also calls
     * it.
     */
    private fun updateUI() {
        (list_songs.adapter as BaseAdapter).notifyDataSetChanged()
        list_songs.setSelection(0)
    }

    private fun getSongList() {
        // A new queue is made for each request and stopped in whichever listener runs.
        val queue = Volley.newRequestQueue(this)
        val url = "http://www.songhost.example/appdata/xmas/song_index.xml"

        // Request a string response from the provided URL.
        val stringRequest = StringRequest(Request.Method.GET, url,
            Response.Listener<String> { response ->
                this.saveSongListToLocal(response)
                // The raw response is saved before parsing, so a later failed request reloads
                // exactly this text, even if it did not parse.
                this.parseSongList(response)
                queue.stop()
            },
            Response.ErrorListener { error -> log.info("FW Error: " + error); this.loadSongListFromLocal()?.let {
                // Reached only when the request fails and a saved index exists; otherwise nothing
                // is parsed and the list stays as it was.
                this.parseSongList(it)
            }
                queue.stop()
            })

        // Add the request to the RequestQueue.
        queue.add(stringRequest)
    }

    /**
     * Expects a root array of dictionaries, each holding SongPack as a number and Music, Name and
     * Filename as strings. An entry missing any of these, or holding a wrong type, is skipped. The
     * listed exceptions are printed and swallowed, and the finally block refreshes the list in
     * every case.
     */
    private fun parseSongList(response: String) {
        try {
            val songs = PropertyListParser.parse(response.toByteArray()) as NSArray
            log.info("We parsed as " + songs.toString())

            // only the first three entries are taken
            for (i in 0..Math.min(songs.count() - 1, 2)) {
                // The range above runs 0..2 for an index of five entries, and 0..-1, which is
                // empty, for an index with none.
                val songDict = songs.objectAtIndex(i) as NSDictionary
                var isSongPack: Boolean? = null
                var music: String? = null
                var name: String? = null
                var filename: String? = null
                // check SongPack value, should be NSNumber
                (songDict["SongPack"] as? NSNumber)?.let {
                    isSongPack = it.boolValue()
                    log.info ("SongPack " + isSongPack)
                }
                // check Music value, should be NSString
                (songDict["Music"] as? NSString)?.let {
                    music = it.toString()
                    log.info ("Music " + music)
                }
                // check Name value, should be NSString
                (songDict["Name"] as? NSString)?.let {
                    name = it.toString()
                    log.info ("Name " + name)
                }
                // check Filename value, should be NSString
                (songDict["Filename"] as? NSString)?.let {
                    filename = it.toString()
                    log.info ("Filename " + filename)
                }
                // All four must be present. Each one stays null when its key is missing or holds
                // another type.
                if (isSongPack != null && music != null && name != null && filename != null) {
                    this.songList.add( Song(isSongPack!!, music!!, name!!, filename!!) )
                }
            }

        } catch (e: ParserConfigurationException) {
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
            this.updateUI()
        }
    }

    /**
     * Fetches one song's script by the song's Filename, wraps the body in a plist element, saves
     * it under "xmas_song_" plus the name, and parses it into songs. On failure the saved wrapped
     * copy is parsed instead.
     */
    private fun getSong(name: String) {
        val queue = Volley.newRequestQueue(this)
        val url = "http://www.songhost.example/appdata/xmas/$name.xml"

        // Request a string response from the provided URL.
        val stringRequest = StringRequest(Request.Method.GET, url,
            Response.Listener<String> { response ->
                val song = "<plist version=\"1.0\">" + response + "</plist>"
                // Saving the wrapped text means the saved copy can go to parseSong unchanged.
                this.saveSongToLocal(name, song)
                this.parseSong(name, song)
                queue.stop()
            },
            Response.ErrorListener { error ->
                log.info("FW Error: $error")
                this.loadSongFromLocal(name)?.let { this.parseSong(name, it) }
                queue.stop()
            })

        // Add the request to the RequestQueue.
        queue.add(stringRequest)
    }

    /**
     * Each array entry needs a numeric time, in seconds from the song start, and an Instruction
     * string; param1 to param3 are optional numbers that stay null when absent. Entries lacking
     * time or Instruction are dropped. Kept entries stay in file order, which performSong relies
     * on because it plays them one after another. On a caught exception, songs keeps any older
     * script for the name.
     */
    private fun parseSong(name: String, response: String) {
        try {
            val rootPlist = PropertyListParser.parse(response.toByteArray()) as NSArray

            log.info("We parsed as " + rootPlist.toString())

            val events = mutableListOf<SongEvent>()

            for (i in 0..rootPlist.count() - 1) {
                val eventDict = rootPlist.objectAtIndex(i) as NSDictionary
                var time: Float? = null
                var instruction: String? = null
                var param1: Float? = null
                var param2: Float? = null
                var param3: Float? = null

                // check time value, should be NSNumber
                (eventDict["time"] as? NSNumber)?.let {
                    time = it.floatValue()
                }
                // check Instruction value, should be NSString
                (eventDict["Instruction"] as? NSString)?.let {
                    instruction = it.toString()
                }
                if (eventDict.containsKey("param1")) {
                    // check param1 value, should be NSNumber
                    (eventDict["param1"] as? NSNumber)?.let {
                        param1 = it.floatValue()
                    }
                }
                if (eventDict.containsKey("param2")) {
                    // check param2 value, should be NSNumber
                    (eventDict["param2"] as? NSNumber)?.let {
                        param2 = it.floatValue()
                    }
                }
                if (eventDict.containsKey("param3")) {
                    // check param3 value, should be NSNumber
                    (eventDict["param3"] as? NSNumber)?.let {
                        param3 = it.floatValue()
                    }
                }
                if ( time != null && instruction != null) {
                    events.add(SongEvent(time!!, instruction!!, param1, param2, param3))
                }
            }
            // Replaces any earlier script for the same name, so tapping a row again reloads it.
            songs[name] = events

        } catch (e: ParserConfigurationException) {
            e.printStackTrace()
        } catch (e: ParseException) {
            e.printStackTrace()
        } catch (e: SAXException) {
            e.printStackTrace()
        } catch (e: PropertyListFormatException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: UnsupportedOperationException) {
            e.printStackTrace()
        }
    }

    /**
     * Works as a toggle on the play button's selected state. A second press stops the sound and
     * calls stopSong; otherwise it starts the sound and the event script. Both timers are
     * cancelled first either way.
     */
    private fun playSong(song: Song) {
        this.activeTimer?.cancel() // should this be here?
        this.flashTimer?.cancel()

        val songUriString = "sounds/xmas/${song.music}"
        try {
            // Opening the asset only checks for it and logs the outcome; the result does not
            // change what follows.
            val file = assets.open(songUriString)
            log.info("opened asset fine")
            file.close()
        } catch (e: Exception) {
            log.info("asset open failed")
        }
        if (button_play.isSelected) {
            Sounds.stopSound(songUriString)
            button_play.isSelected = false
            stopSong()
        } else {
            Sounds.playSound(songUriString)
            button_play.isSelected = true
            performSong(song)
        }
    }

    /**
     * Cancels the script timer, then puts the train and the views back to rest through resetState.
     */
    private fun stopSong() {
        this.activeTimer?.cancel()
        this.resetState()
    }

    /**
     * Checks the next event every 100 ms and fires it once its time has passed, so an event at 2.5
     * s fires on the first tick after 2500 ms. At most one event fires per tick, so two events
     * with the same time run about 100 ms apart. If songs has no script for the filename, no timer
     * starts and only the sound plays.
     */
    private fun performSong(song: Song) {
        var activeIndex = 0
        val startTime = Date().getTime()
        songs[song.filename]?.let { description ->
            this.activeTimer = fixedRateTimer(initialDelay = 0, period = 100) {
                if ( activeIndex < description.size ) {
                    var elapsedTime = Date().getTime() - startTime
                    val item = description[activeIndex]
                    if (item.time * 1000.0f < elapsedTime) {
                        performEvent(item)
                        activeIndex += 1
                    }
                } else {
                    // After the last event has fired, the timer cancels itself. The button change
                    // goes through runOnUiThread because this tick runs on the timer thread.
                    activeTimer?.cancel()
                    runOnUiThread {
                        button_play.isSelected = false
                    }
                }
            }
        }
    }

    /**
     * Runs on the timer thread. The label change goes through runOnUiThread, while train commands
     * are sent from the calling thread. An instruction whose needed parameters are missing changes
     * only the label, and an unknown one is also logged.
     */
    private fun performEvent(event: SongEvent) {
        // just show label for now
        runOnUiThread {
            text_state.text = event.instruction
        }

        // perform action if we can!
        when ( event.instruction) {
            "Speed" -> { event.p1?.let { setSpeed(it)}}
            "LightOn" -> { lightOn()}
            "LightOff" -> { lightOff()}
            "LongHornOn" -> { hornOn()}
            "LongHornOff" -> { hornOff()}
            "ShortHorn" -> { shortHornOn() }
            "BellOn" -> { bellOn()}
            "BellOff" -> { bellOff()}
            "SpeedFade" -> {
                                // Reads start speed, end speed and seconds from the three
                                // parameters, and runs only when all three are present.
                                event.p1?.let{ start -> event.p2?.let{ end -> event.p3?.let { interval ->
                                    setSpeedFade(start, end, interval)
                                }}}
                            }
            "SetMotorOffset" ->
            {
                event.p1?.let { offset -> motorOffset(offset) }
            }
            "LightFlashOn" -> { event.p1?.let {on -> event.p2?.let{ off ->
                flashOn(on, off) }}
            }
            "LightFlashOff" -> flashOff()
            else -> log.info("unhandled instruction ${event.instruction}")
        }
    }

    /**
     * Turns off flashing, the lights, the bell and both horns, and sets the speed to 0. flashOff
     * comes first so the flash timer is cancelled before the lights are switched off.
     */
    private fun resetState() {
        flashOff()
        lightOff()
        bellOff()
        hornOff()
        shortHornOff()
        setSpeed(0f)
    }
//----- functions
    private fun lightOn() {
        // The views change on the UI thread because timer threads call this; the train command
        // below is sent from the caller's thread.
        runOnUiThread {
            lights_right.isSelected = true
            lights_left.isSelected = true
        }
        train?.let{
            trainManager.setLight(it, true)
        }
    }

    private fun lightOff() {
        runOnUiThread {
            lights_right.isSelected = false
            lights_left.isSelected = false
        }
        train?.let{
            trainManager.setLight(it, false)
        }
    }
    /**
     * Toggles the lights every on seconds: with on = 0.5 the period is 500 ms, and the first tick
     * switches the lights on at once.
     */
    private fun flashOn(on: Float, off: Float ) {
        log.info("set light flash to $on, $off")
        var on_ms : Long = (1000 * on).toLong()
        var lightIsOn = false
        // A flash started earlier gives way to this one.
        this.flashTimer?.cancel()
        this.flashTimer = fixedRateTimer ( "speedFade", initialDelay = 0, period = on_ms) {
            log.info("flash timer on/off")
            if (lightIsOn) {
                lightOff()
            } else {
                lightOn()
            }
            lightIsOn = !lightIsOn
        }
        log.info("flash timer after")
    }

    /**
     * Clears the field as well as cancelling it, so a later flashOff or playSong finds nothing to
     * cancel.
     */
    private fun flashOff() {
        this.flashTimer?.cancel()
        this.flashTimer = null
        lightOff()
    }

    private fun bellOn() {
        // The sound comes from the train's theme; with no train, getSound is not called and null
        // is passed on to Sounds.
        var bellSound = train?.getSound(Sounds.Theme.bell)
        Sounds.playSound(bellSound)
    }

    private fun bellOff() {
        var bellSound = train?.getSound(Sounds.Theme.bell)
        Sounds.stopSound(bellSound)
    }

    private fun hornOn() {
        var hornSound = train?.getSound(Sounds.Theme.whistleLong)
        Sounds.playSound(hornSound)
    }

    private fun hornOff() {
        var hornSound = train?.getSound(Sounds.Theme.whistleLong)
        Sounds.stopSound(hornSound)
    }

    private fun shortHornOn() {
        var hornSound = train?.getSound(Sounds.Theme.whistleShort)
        Sounds.playSound(hornSound)
    }

    private fun shortHornOff() {
        var hornSound = train?.getSound(Sounds.Theme.whistleShort)
        Sounds.stopSound(hornSound)
    }

    private fun setSpeed(speed: Float) {
        train?.let{
            // The speed is truncated to an Int, so 37.9 is sent as 37.
            trainManager.setSpeed(it, speed.toInt())
        }
        log.info("set speed to $speed")
    }

    /**
     * Splits the fade into ten steps. For start 0, end 50 and 2 s, each 200 ms step adds 5, so the
     * speeds 0, 5, …, 50 are sent in 11 calls. The timer stops when the next value, 55, passes the
     * end.
     */
    private fun setSpeedFade(start: Float, end: Float, duration: Float) {
        //duration is seconds to fade
        //starts at start, ends at end
        log.info("speed fade start to $start, $end, $duration")
        var numSteps = 10
        var speedStep = (end - start)/numSteps
        var stepDuration_ms : Long = (1000 * duration / numSteps).toLong()

        var speed = start
        var fadeTimer: Timer? = null
        fadeTimer = fixedRateTimer( "speedFade", initialDelay = 0, period = stepDuration_ms) {
            log.info( "speed fade timer: $speed")
            setSpeed(speed)
            speed += speedStep

            // The test uses the value after the step is added, so the last speed sent is the last
            // step that does not pass end.
            if (start < end && speed > end || start > end && speed < end ) {
                log.info( "speed fade timer canceling")
                this.cancel()
                // The fade's own timer thread ends with it.
                fadeTimer?.cancel()
            }
        }
        log.info("speed fade timer after")
    }

    private fun motorOffset(offset: Float) {
        // todo
        log.info("motor offset $offset")
    }

    /**
     * Logs each name that assets.list returns for path.
     */
    fun listAssets(path: String = "") {
        var list = assets.list(path)
        for (i in list.indices) {
            log.info("asset " + list[i])
        }
    }

    /**
     * Stores the raw index text under "xmas_song_list" in a private preferences file. commit
     * writes synchronously on the calling thread, which here is Volley's response listener.
     */
    fun saveSongListToLocal(songList: String) {
        val preferenceKey = "com.pelbenex.traincontroller"
        val settings = baseContext.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putString("xmas_song_list", songList)
        editor.commit()
    }

    /**
     * A missing entry yields the default, which becomes null so the caller skips parsing.
     */
    fun loadSongListFromLocal(): String? {
        val preferenceKey = "com.pelbenex.traincontroller"
        val settings = baseContext.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE)
        val songList = settings.getString("xmas_song_list", "")
        if (songList == "")
            return null
        return songList
    }

    /**
     * The key is "xmas_song_" plus the song's Filename, one entry per song, matching
     * loadSongFromLocal.
     */
    fun saveSongToLocal(name: String, song: String) {
        val preferenceKey = "com.pelbenex.traincontroller"
        val settings = baseContext.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putString("xmas_song_" + name, song)
        editor.commit()
    }

    fun loadSongFromLocal(name: String): String? {
        val preferenceKey = "com.pelbenex.traincontroller"
        val settings = baseContext.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE)
        val songList = settings.getString("xmas_song_" + name, "")
        if (songList == "")
            return null
        return songList
    }
//----- adapter classes, etc.
    inner class SongListAdapter(context: Context) : BaseAdapter() {
        /**
         * As an inner class the adapter reads the activity's songList live. Row i shows
         * songList[i].name, and its ID is its position.
         */
        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun getCount(): Int {
            return songList.size
        }

        override fun getItem(position: Int): Any {
            return songList.get(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            val holder: SongRowHolder
            val view: View

            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                view = inflater.inflate(R.layout.view_song_row, parent, false)
                holder = SongRowHolder(view)
                view.tag = holder
            } else {
                // Get the ViewHolder back to get fast access to the TextView.
                view = convertView
                holder = view.tag as SongRowHolder
            }

            // Bind the data efficiently with the holder.
            holder.label.text = songList[position].name

            //return the view
            return view
        }
    }

    /**
     * Holds the row's text_name view, found once when the row is inflated and then kept in the
     * view's tag.
     */
    private class SongRowHolder(row: View?) {
        val label: TextView = row?.findViewById(R.id.text_name) as TextView
    }

//----- handlers
    private val mServiceConnection = object : ServiceConnection {
        // Takes the service from the binder, calls shutdown(true, true) on every train in its
        // list, and keeps the one whose ID equals trainID. The name label is left blank when none
        // matches. trainManager is assigned only here, and the helpers reach it only through a
        // non-null train, which is also set only here.
        override fun onServiceConnected(className: ComponentName,
                                        service: IBinder) {

            trainManager = (service as TrainManager.LocalBinder).service
            trainManager.trainList.list.forEach{
                it.shutdown(true, true)
                if ( it.ID == this@ChristmasActivity.trainID) {
                    this@ChristmasActivity.train = it
                }
            }
            this@ChristmasActivity.text_name.text = this@ChristmasActivity.train?.name ?: ""
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
        }
    }

//----- broadcast receivers
    private val bluetoothReceiver = object : BroadcastReceiver() {
        // For any received action, whatever its train ID, it beeps and refreshes the song list.
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.getAction()
            val id = intent.getIntExtra(Train.TRAIN_ID, TrainManager.INVALID_ID)
            if (id != TrainManager.INVALID_ID) {
                when {
                    action == TrainManager.ACTION_CONNECTED -> {
                    }
                    action == TrainManager.ACTION_DISCONNECTED -> {
                    }
                }
            }
            Sounds.playSound(Sounds.SFX.beep)
            this@ChristmasActivity.updateUI()
        }
    }

//---- logging
    companion object {
        /**
         * One logger shared by every instance.
         */
        val log = Logger.getLogger("ChristmasActivity")
    }
}
