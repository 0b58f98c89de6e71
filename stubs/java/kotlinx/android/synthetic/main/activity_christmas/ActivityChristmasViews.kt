// Stand-in for the view properties that the Kotlin Android Extensions Gradle plugin generates from
// res/layout/activity_christmas.xml (the plugin exists for Gradle only, not for this Maven build):
// one property per id that ChristmasActivity uses, looked up through the activity's findViewById.
package kotlinx.android.synthetic.main.activity_christmas

import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.pelbenex.traincontroller.R

val Activity.list_songs: ListView get() = findViewById(R.id.list_songs)!!
val Activity.button_play: Button get() = findViewById(R.id.button_play)!!
val Activity.text_state: TextView get() = findViewById(R.id.text_state)!!
val Activity.lights_left: ImageView get() = findViewById(R.id.lights_left)!!
val Activity.lights_right: ImageView get() = findViewById(R.id.lights_right)!!
val Activity.text_name: TextView get() = findViewById(R.id.text_name)!!
