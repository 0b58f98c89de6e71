// Stand-in for the takisoft "preference-v7 fix" library, which no registry here serves: the
// served preference-v7 PreferenceFragmentCompat, whose onCreatePreferences hands on to
// onCreatePreferencesFix.
package com.takisoft.fix.support.v7.preference

import android.os.Bundle

abstract class PreferenceFragmentCompat : android.support.v7.preference.PreferenceFragmentCompat() {
    abstract fun onCreatePreferencesFix(savedInstanceState: Bundle?, rootKey: String?)

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        onCreatePreferencesFix(savedInstanceState, rootKey)
    }
}
