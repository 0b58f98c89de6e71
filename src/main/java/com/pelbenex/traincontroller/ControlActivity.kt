/*
 * Shows one control page per connected train in a ViewPager, binding to the TrainManager service
 * in onStart and unbinding in onStop. When the binding completes, the connection callback copies
 * the connected trains into connectedTrains, builds the pager adapter from that list and moves to
 * the page of initialTrainID, which comes from the launch intent or an activity result. Connect
 * and disconnect broadcasts from the manager are passed to every ControlFragment held by the
 * fragment manager. updateUI refreshes the title and scroll buttons after binding, after each
 * broadcast and when a scroll settles. Panel dialogs receive the current page's train, and the
 * tuning panel stops all trains first.
 */
package com.pelbenex.traincontroller

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.google.firebase.analytics.FirebaseAnalytics

import java.util.logging.Logger

/**
 * Pages call back here for the train manager, their train and the panels, and dismissed dialogs
 * report back through onDismiss.
 */
class ControlActivity : AppCompatActivity(), ControlFragment.OnFragmentInteractionListener, DialogInterface.OnDismissListener {
    companion object {
        val log = Logger.getLogger("ControlActivity")
    }

    private lateinit var mAnalytics: FirebaseAnalytics

    private lateinit var pager: ViewPager
    private var mIsLargeLayout: Boolean = false
    /**
     * Set only in onServiceConnected, so reading it before the first bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var trainManager: TrainManager

    /**
     * Null until the service binds and again after it disconnects; its order defines page
     * positions, so page i shows connectedTrains[i].
     */
    private var connectedTrains: MutableList<Train>? = null
    /**
     * Set only by showTuningPanel, so the scroll buttons can dismiss the tuning dialog.
     */
    private var activeDialog: DialogFragment? = null

    /**
     * Stays INVALID_ID when no train was requested, and the pager then opens on its default first
     * page.
     */
    private var initialTrainID: Int = TrainManager.INVALID_ID

    private val mServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast only succeeds for the in-process LocalBinder, so the manager object is used
            // directly.
            trainManager = (service as TrainManager.LocalBinder).service
            // Rebuilt on every bind, holding only trains whose isConnected is true at that moment.
            connectedTrains = mutableListOf()
            val trainList = trainManager.trainList
            for (train in trainList.list) {
                if (train.isConnected) {
                    connectedTrains!!.add(train)
                }
            }

            // find the initial index to use
            var initialIndex = -1
            // Linear search by ID: with connected IDs [4, 7, 9] and initialTrainID 7 the index is
            // 1; an ID not in the list leaves -1 and the pager stays on page 0.
            for (i in 0..connectedTrains!!.size-1) {
                val train = connectedTrains!![i]
                if (train.ID == initialTrainID) {
                    initialIndex = i
                    break
                }
            }

            // The adapter is created only after the list is filled, because getCount and getItem
            // read connectedTrains.
            pager = findViewById(R.id.pager)
            val adapter = ControlPagerAdapter(supportFragmentManager)
            pager.adapter = adapter
            // A listener is added on every bind; resetAdapter in onStop clears the listeners, so
            // they do not pile up across start and stop cycles.
            pager.addOnPageChangeListener(pageListener)

            if (initialIndex != -1) {
                pager.currentItem = initialIndex
            }
            updateUI()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Only the list is dropped and the adapter stays attached; updateUI sees the null list
            // and returns early.
            connectedTrains = null
        }
    }

    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // A broadcast without a train ID notifies no fragment but still beeps and refreshes
            // the UI below.
            val trainID = intent.getIntExtra(TrainManager.TRAIN_ID, TrainManager.INVALID_ID)
            if (trainID != TrainManager.INVALID_ID) {
                if (action == TrainManager.ACTION_CONNECTED) {
                    // Every ControlFragment the manager holds gets the ID, not only the page on
                    // screen.
                    val fragments = supportFragmentManager?.fragments
                    if (fragments != null) {
                        for (fragment in fragments) {
                            if (fragment is ControlFragment) {
                                fragment.didConnect(trainID)
                            }
                        }
                    }
                } else if (action == TrainManager.ACTION_DISCONNECTED) {
                    val fragments = supportFragmentManager?.fragments
                    if (fragments != null) {
                        for (fragment in fragments) {
                            if (fragment is ControlFragment) {
                                fragment.didDisconnect(trainID)
                            }
                        }
                    }
                }
            }

            Sounds.playSound(Sounds.SFX.beep)
            updateUI()
        }
    }

    private val pageListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels)
            log.info("onPageScrolled($position, $positionOffset, $positionOffsetPixels)")
            // A zero offset in both units means the pager rests exactly on a page: settling on
            // page 2 reports (2, 0.0, 0) and refreshes the title, while in-between frames are
            // skipped.
            if (positionOffset == 0F && positionOffsetPixels == 0) {
                updateUI()
            }
        }

        override fun onPageScrollStateChanged(state: Int) {
            super.onPageScrollStateChanged(state)
            log.info("onPageScrollStateChanged($state)")
        }

        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            log.info("onPageSelected")
        }
    }

    // -------------------------------------------------------------------
    // Activity LifeCycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_control)

        mAnalytics = FirebaseAnalytics.getInstance(this)
        mAnalytics.logEvent("enter_activity", null)

        mIsLargeLayout = resources.getBoolean(R.bool.large_layout)

        // look for an initial train id so we can start on the correct train
        val trainID = intent.getIntExtra(Train.TRAIN_ID, TrainManager.INVALID_ID)
        // A missing extra leaves initialTrainID unchanged.
        if (trainID != TrainManager.INVALID_ID) {
            initialTrainID = trainID
        }

        log.info("onCreate")
    }

    override fun onDestroy() {
        super.onDestroy()
        log.info("onDestroy")

        // prevent warning about keeping reference to activity
        supportFragmentManager.fragments.clear()
    }

    override fun onStart() {
        super.onStart()
        log.info("onStart")

        val serviceIntent = Intent(this, TrainManager::class.java)
        // The connection callback arrives asynchronously after this returns, so the pager is not
        // set up during onStart.
        bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)

        // register with manager
        val bcManager = LocalBroadcastManager.getInstance(this)
        val filter = IntentFilter()
        filter.addAction(TrainManager.ACTION_CONNECTED)
        filter.addAction(TrainManager.ACTION_DISCONNECTED)
        // Registered here and unregistered in onStop, so no connect or disconnect broadcasts are
        // handled while the activity is stopped.
        bcManager.registerReceiver(bluetoothReceiver, filter)
    }

    override fun onStop() {
        super.onStop()
        log.info("onStop")

        // The pager drops its adapter before unbinding, so the next bind builds a new adapter over
        // a fresh list.
        resetAdapter()

        // unregister with manager
        val bcManager = LocalBroadcastManager.getInstance(this)
        bcManager.unregisterReceiver(bluetoothReceiver)

        // An explicit unbind does not trigger onServiceDisconnected, so connectedTrains keeps its
        // old list until the next bind replaces it.
        unbindService(mServiceConnection)
    }

    // -------------------------------------------------------------------
    // menu
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_train_control, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_stop_all -> {
                Toast.makeText(this, "Stopping all Trains!", Toast.LENGTH_SHORT).show()
                stopAllTrains()
            }
        }

        // The stop item is still passed on to the superclass after the trains are stopped.
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        super.onActivityResult(requestCode, resultCode, data)

        // handle all activity requests the same
        val trainID = data.getIntExtra(Train.TRAIN_ID, TrainManager.INVALID_ID)
        if (trainID != TrainManager.INVALID_ID) {
            initialTrainID = trainID
        }
    }

    // -------------------------------------------------------------------
    // Dialogs come back here so we can sync everything in the Fragment
    override fun onDismiss(dialog: DialogInterface) {
        // When a page is showing and the dismissed object is a Dialog, the current page re-reads
        // its lights through updateLights.
        val fragment = getCurrentFragment()
        if ((fragment != null) && dialog is Dialog) {
            val tag = "LightsDialog"
            if (tag == "LightsDialog") {
                fragment.updateLights()
            }
            else if (tag == "SoundDialog") {
                // none yet
            }
        }
    }
    // -------------------------------------------------------------------
    // Pager Adapters
    private inner class ControlPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            // The adapter is attached only after connectedTrains is filled, so the list is present
            // when pages are built.
            val train = connectedTrains!![position]
            return ControlFragment.newInstance(trainManager, train)
        }

        override fun getCount(): Int {
            var result = 0
            // With no list the pager has zero pages.
            if (connectedTrains != null) {
                result = connectedTrains!!.size
            }
            return result
        }

        override fun destroyItem(container: ViewGroup?, position: Int, obj: Any) {
            super.destroyItem(container, position, obj)
            log.info("destroyItem")
        }

        /**
         * Returning null here and ignoring the input in restoreState means no page state is kept;
         * pages are rebuilt from connectedTrains through getItem.
         */
        override fun saveState(): Parcelable? {
            return null
        }

        override fun restoreState(state: Parcelable?, loader: ClassLoader?) {
            // do nothing
        }
    }

    private fun resetAdapter() {
        // The pager is looked up again because onStop can run before any bind has set the lateinit
        // property.
        pager = findViewById(R.id.pager)
        pager.adapter = null
        pager.clearOnPageChangeListeners()
    }

    /**
     * Valid only after onServiceConnected has run.
     */
    override fun getTrainManager(): TrainManager {
        return trainManager
    }

    // -----------------------------------------
    // Train lookup
    override fun getTrain(fragment: ControlFragment) : Train? {
        var result: Train? = null
        // The page index is the index in connectedTrains, so the fragment's page is found there;
        // the fragment manager's list also holds dialogs and keeps pages in no set order.
        val trains = connectedTrains
        if (trains != null) {
            // Compares by identity: for trains [A, B, C] a fragment holding B stops at index 1 and
            // gets B, while a train not in the list runs the index to 3 and getOrNull returns
            // null.
            var index = 0
            for (t in trains) {
                if (fragment.train === t) {
                    break
                }
                index++
            }
            result = trains.getOrNull(index)
            return result
        }

        return result
    }

    // -----------------------------------------
    // Show Panels
    override fun showLightPanel() {
        val fragmentManager = supportFragmentManager
        val dialog = LightsDialog()
        // Both values are set before show so the dialog has them when it is displayed.
        dialog.trainManager = trainManager
        dialog.train = getCurrentTrain()
        dialog.show(fragmentManager, "LightsDialog")
    }

    override fun showSoundPanel() {
        val fragmentManager = supportFragmentManager
        // The sounds dialog gets only the train, not the manager.
        val dialog = SoundsDialog()
        dialog.train = getCurrentTrain()
        dialog.show(fragmentManager, "SoundsDialog")
    }

    override fun showTuningPanel() {
        val fragmentManager = supportFragmentManager

        val dialog = TuningDialog()
        dialog.trainManager = trainManager
        dialog.train = getCurrentTrain()
        // Stored so the scroll buttons can dismiss it.
        activeDialog = dialog

        // turn off trains since we are tuning
        stopAllTrains()

        dialog.show(fragmentManager, "TuningDialog")
    }

    // -----------------------------------------
    // Fragment Access
    private fun getCurrentFragment() : ControlFragment? {
        var result : ControlFragment? = null

        // instantiateItem returns the page on screen; adapter.getItem would build a new
        // ControlFragment through ControlFragment.newInstance.
        val current = pager.currentItem
        val adapter = pager.adapter as ControlPagerAdapter
        if (adapter != null) {
            result = adapter.instantiateItem(pager, current) as ControlFragment
        }

        return result
    }

    private fun getCurrentTrain() : Train? {
        var result : Train? = null

        // The train is read from a fragment that adapter.getItem builds for the current position.
        val current = pager.currentItem
        val adapter = pager.adapter as ControlPagerAdapter
        if (adapter != null) {
            result = (adapter.getItem(current) as ControlFragment).train
        }

        return result
    }

    // -----------------------------------------
    // Buttons
    fun onScrollLeftButton(view: View) {
        var current = pager.currentItem

        // On page 0 the position stays at 0; the move is animated, then any tuning dialog is
        // closed.
        if (current > 0) {
            current--
        }

        pager.setCurrentItem(current, true)

        if (activeDialog != null) {
            activeDialog?.dismiss()
        }
    }

    fun onScrollRightButton(view: View) {
        var current = pager.currentItem
        // Assumes the adapter is attached, which holds only after the service has bound.
        val total = pager.adapter!!.count

        if (current < total) {
            current++
        }

        pager.setCurrentItem(current, true)

        if (activeDialog != null) {
            activeDialog?.dismiss()
        }
    }

    private fun updateUI() {
        // Before the service binds, and after it goes, there are no pages to show.
        if (!::pager.isInitialized || pager.adapter == null || connectedTrains == null) return
        val current = pager.currentItem
        val total = pager.adapter!!.count

        var train: Train? = null

        // A position past the list falls back to a numbered title: position 2 gives "Train #3".
        if (current < connectedTrains!!.size) {
            train = connectedTrains!![current]
        }

        if (train != null) {
            title = train.name
        } else {
            title = "Train #" + (current + 1)
        }

        // buttons - hide the scroll buttons at the ends
        val left = findViewById<View>(R.id.button_left)
        // With three pages, page 0 hides the left button and page 2 hides the right one because 2
        // < 2 fails; a single page hides both.
        left.visibility = if (current > 0) View.VISIBLE else View.INVISIBLE

        val right = findViewById<View>(R.id.button_right)
        right.visibility = if (current < total - 1) View.VISIBLE else View.INVISIBLE
    }

    // -----------------------------------------
    // Utilities
    private fun stopAllTrains() {
        // stopTrain goes to every ControlFragment the fragment manager currently holds, not only
        // the page on screen.
        val fragments = supportFragmentManager?.fragments
        if (fragments != null) {
            for (fragment in fragments) {
                if (fragment is ControlFragment) {
                    fragment.stopTrain()
                }
            }
        }
    }
}
