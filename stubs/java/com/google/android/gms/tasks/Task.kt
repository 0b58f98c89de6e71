// Stand-in for Google Play services' Task (com.google.android.gms:play-services-tasks), which no
// registry here serves: the outcome of an asynchronous call, told to its complete listeners on the
// main thread once the call completes.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

class Task<T> {
    private val handler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<OnCompleteListener<T>>()
    private var complete = false

    var isSuccessful = false
        private set
    var exception: Exception? = null
        private set

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        if (complete)
            handler.post { listener.onComplete(this) }
        else
            listeners.add(listener)
        return this
    }

    /** Completes the task (successfully when [error] is null) and tells the listeners. */
    internal fun complete(error: Exception?) {
        complete = true
        isSuccessful = error == null
        exception = error
        listeners.forEach { it.onComplete(this) }
        listeners.clear()
    }
}
