// Stand-in for the takisoft "preference-v7 fix" library's EditTextPreference, which no registry
// here serves: the served preference-v7 EditTextPreference under this name, so the XML tag makes it.
package com.takisoft.fix.support.v7.preference

import android.content.Context
import android.util.AttributeSet

class EditTextPreference(context: Context, attrs: AttributeSet?) :
        android.support.v7.preference.EditTextPreference(context, attrs)
