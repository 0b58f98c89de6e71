// Stand-in for pavelsikun's material-seekbar-preference library, which no registry here serves:
// the served preference-v7 SeekBarPreference, which takes min, max and interval from the XML
// (app:min, android:max, app:seekBarIncrement) and gives its change listener the value as an Int.
package com.pavelsikun.seekbarpreference

import android.content.Context
import android.support.v7.preference.SeekBarPreference
import android.util.AttributeSet

class SeekBarPreferenceCompat(context: Context, attrs: AttributeSet?) : SeekBarPreference(context, attrs) {
    /** Shows [value] without telling the change listener. */
    fun setCurrentValue(value: Int) {
        this.value = value
    }
}
