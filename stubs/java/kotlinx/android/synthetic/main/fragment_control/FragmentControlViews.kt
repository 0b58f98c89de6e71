// Stand-in for the view properties that the Kotlin Android Extensions Gradle plugin generates from
// res/layout/fragment_control.xml (the plugin exists for Gradle only, not for this Maven build):
// one property per id that ControlFragment uses, looked up in the fragment's view.
package kotlinx.android.synthetic.main.fragment_control

import android.support.v4.app.Fragment
import android.widget.ImageButton
import android.widget.ImageView
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar
import com.pelbenex.traincontroller.MyImageButton
import com.pelbenex.traincontroller.R

val Fragment.seek_speed: VerticalSeekBar get() = view!!.findViewById(R.id.seek_speed)!!
val Fragment.toggle_connected: ImageView get() = view!!.findViewById(R.id.toggle_connected)!!
val Fragment.toggle_light: ImageButton get() = view!!.findViewById(R.id.toggle_light)!!
val Fragment.button_power: ImageButton get() = view!!.findViewById(R.id.button_power)!!
val Fragment.button_bell: ImageButton get() = view!!.findViewById(R.id.button_bell)!!
val Fragment.button_direction: MyImageButton get() = view!!.findViewById(R.id.button_direction)!!
val Fragment.button_whistle1: ImageButton get() = view!!.findViewById(R.id.button_whistle1)!!
val Fragment.button_whistle2: ImageButton get() = view!!.findViewById(R.id.button_whistle2)!!
val Fragment.button_stop: ImageButton get() = view!!.findViewById(R.id.button_stop)!!
val Fragment.button_settings: ImageButton get() = view!!.findViewById(R.id.button_settings)!!
val Fragment.button_light_panel: ImageButton get() = view!!.findViewById(R.id.button_light_panel)!!
val Fragment.button_sound_panel: ImageButton get() = view!!.findViewById(R.id.button_sound_panel)!!
val Fragment.button_tuning_panel: ImageButton get() = view!!.findViewById(R.id.button_tuning_panel)!!
