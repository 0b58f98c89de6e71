/*
 * Lets the user pick which train light ports (ACC1–ACC4) appear in a list and whether directional
 * lighting is on. train and trainManager are assigned from outside; initUI creates a Train and
 * default lights when they are missing, copies the stored state into the checkboxes, then attaches
 * a LightAdapter that shows only visible ports. Checkbox listeners write straight into the shared
 * Train's lights and refresh the list, and each row is a LightView that receives its port, train
 * and trainManager. On dismiss the host activity is notified, some lights are switched off and the
 * train state is saved.
 */
package com.pelbenex.traincontroller

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ListView

class LightsDialog : DialogFragment() {

    var train     : Train? = null
    var trainManager : TrainManager? = null

    /**
     * Shared by the four port checkboxes. The checkbox's text is used as the key into
     * train.lights, so a label such as "ACC3" must match a key or the toggle changes nothing.
     * notifyDataSetChanged makes getCount and getItem recount the visible ports, so the row
     * appears or disappears.
     */
    val checkedChangeListener : CompoundButton.OnCheckedChangeListener = object : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            val listView = view!!.findViewById<ListView>(R.id.listView)
            (listView.adapter as? LightAdapter)?.run {

                val port = buttonView?.text as String

                train?.lights?.get(port)?.visible = isChecked

                // Refresh the listview
                notifyDataSetChanged()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val ret = inflater?.inflate(R.layout.dialog_lights, container)

        var fullScreen = false

        // fullScreen is false here, so the window is docked to the left edge and slides with
        // DialogAnimation.
        dialog?.window?.run {
            if (!fullScreen) {
                setGravity(Gravity.LEFT)
                attributes?.windowAnimations = R.style.DialogAnimation
            }
            else
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        return ret
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A transparent window background means only the layout's own backgrounds are drawn.
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        initUI(view)
    }

    /**
     * The host activity is told first, but only if it implements OnDismissListener.
     */
    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)

        (activity as? DialogInterface.OnDismissListener)?.onDismiss(dialog)

        // Turn off the ACC1 and ACC2 lights, except Ditch2 ones
        train?.let {
            // For example, an ACC2 light of another type is switched off, while an ACC1 light of
            // type "Ditch2" keeps its state; ACC3 and ACC4 are never touched.
            train?.lights?.forEach { (port, light) ->
                if ((port == "ACC1" || port == "ACC2") && light?.type != "Ditch2" && light != null)
                    light.onoff = false
            }
        }

        // Saved after the switch-off, so those lights are already off when saveState runs.
        train?.saveState(context)
    }

    override fun getTheme(): Int {
        return R.style.AppTheme_Dialog_Animated
    }

    /**
     * Needs the fragment's view to exist (this.view!!), so it runs from onViewCreated.
     */
    fun initUI(view : View?) {

        if (train == null) {
            train = Train()
        }

        if (train?.lights == null)
            train?.lights = TrainLight.getLights()

        val trainLights = train?.lights
        // A port with no entry falls back to shown for ACC1 and hidden for the others.
        this.view!!.findViewById<MyCheckBox>(R.id.button_acc1).isChecked = trainLights?.get("ACC1")?.visible ?: true
        this.view!!.findViewById<MyCheckBox>(R.id.button_acc2).isChecked = trainLights?.get("ACC2")?.visible ?: false
        this.view!!.findViewById<MyCheckBox>(R.id.button_acc3).isChecked = trainLights?.get("ACC3")?.visible ?: false
        this.view!!.findViewById<MyCheckBox>(R.id.button_acc4).isChecked = trainLights?.get("ACC4")?.visible ?: false

        this.view!!.findViewById<MyCheckBox>(R.id.button_acc1).setOnCheckedChangeListener(checkedChangeListener)
        this.view!!.findViewById<MyCheckBox>(R.id.button_acc2).setOnCheckedChangeListener(checkedChangeListener)
        this.view!!.findViewById<MyCheckBox>(R.id.button_acc3).setOnCheckedChangeListener(checkedChangeListener)
        this.view!!.findViewById<MyCheckBox>(R.id.button_acc4).setOnCheckedChangeListener(checkedChangeListener)

        // Always turn on (can't hide)
        this.view!!.findViewById<MyCheckBox>(R.id.button_acc1).isEnabled = false

        // TODO: Make the below a class of it's own
        // Special settings (if a checkbox is set)
        //      Directional lighting is set when this is checked
        //      ACC 2 can't be enabled
        this.view!!.findViewById<CheckBox>(R.id.check_directional).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {

                // While directional lighting is on, the ACC2 light is marked not enabled.
                train?.lights?.get("ACC2")?.enabled = !isChecked

                train?.directionalLighting = isChecked

                // Refresh the listview
                (this@LightsDialog.view!!.findViewById<ListView>(R.id.listView).adapter as? LightAdapter)?.notifyDataSetChanged()
            }
        })

        // Setting isChecked fires the listener above only if the value changes, so only a stored
        // true gets through, which also disables ACC2. The adapter is not attached yet, so that
        // listener's refresh does nothing.
        if (train != null)
            this.view!!.findViewById<CheckBox>(R.id.check_directional).isChecked = train!!.directionalLighting

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.view!!.findViewById<MyCheckBox>(R.id.button_acc1).foregroundTintList = resources.getColorStateList(R.color.colorACC1)
                this.view!!.findViewById<MyCheckBox>(R.id.button_acc2).foregroundTintList = resources.getColorStateList(R.color.colorACC2)
                this.view!!.findViewById<MyCheckBox>(R.id.button_acc3).foregroundTintList = resources.getColorStateList(R.color.colorACC3)
                this.view!!.findViewById<MyCheckBox>(R.id.button_acc4).foregroundTintList = resources.getColorStateList(R.color.colorACC4)
            }
        }

        // The adapter gets every port key in the map's order; hidden ports are filtered out in
        // getCount and getItem, not here.
        val adapter = LightAdapter(activity, trainLights!!.keys.toTypedArray())
        this.view!!.findViewById<ListView>(R.id.listView).adapter = adapter
    }

    private inner class LightAdapter(context : Context, lights : Array<String>) : ArrayAdapter<String>(context, 0, lights) {

        var lights = lights

        /**
         * Counts visible ports in order until the count reaches position. For example, with ports
         * [ACC1, ACC2, ACC3] and ACC2 hidden, position 1 gives ACC3. Returns null if position is
         * past the visible count, and each port must exist in train.lights or the !! throws.
         */
        override fun getItem(position: Int): String? {
            var ret : String? = null
            var i = 0
            for (port in lights) {
                if (train?.lights?.get(port)!!.visible) {
                    if (i++ == position) {
                        ret = port
                    }
                }
            }
            return ret
        }

        override fun getCount(): Int {
            var ret = 0
            for (port in lights) {
                if (train?.lights?.get(port)!!.visible) ret++
            }
            return ret
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            // Reuses the recycled row only when it is a LightView of the same port: a reused
            // spinner restores its old selection, which would set another port's type.
            val port = getItem(position)
            var view = (convertView as? LightView)?.takeIf { it.port == port }
            if (view == null)
                view = LightView.inflate(parent)

            view?.port = port
            view?.trainManager = this@LightsDialog.trainManager
            view?.train = this@LightsDialog.train

            return view
        }
    }
}
