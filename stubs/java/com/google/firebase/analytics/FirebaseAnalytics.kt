// Stand-in for Firebase Analytics, which no registry here serves: there is no analytics service
// to send to, so each event is logged.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import java.util.logging.Logger

class FirebaseAnalytics private constructor() {
    fun logEvent(name: String, params: Bundle?) {
        log.info("logEvent: " + name + " " + params)
    }

    companion object {
        private val log = Logger.getLogger("FirebaseAnalytics")
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
