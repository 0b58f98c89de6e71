// Stand-in for the takisoft "preference-v7 fix" library's SwitchPreferenceCompat, which no registry
// here serves: the served preference-v7 SwitchPreferenceCompat under this name, so the XML tag
// makes it.
package com.takisoft.fix.support.v7.preference

import android.content.Context
import android.util.AttributeSet

class SwitchPreferenceCompat(context: Context, attrs: AttributeSet?) :
        android.support.v7.preference.SwitchPreferenceCompat(context, attrs)
