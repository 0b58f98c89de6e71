// Stand-in for the Firebase Realtime Database's DatabaseReference, which no registry here serves:
// a location that keeps its value listeners and, as the real one does on attach, tells each new
// listener the location's data on the main thread (nothing is stored in this empty database).
package com.google.firebase.database

import android.os.Handler
import android.os.Looper

class DatabaseReference internal constructor(private val path: String) {
    private val handler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<ValueEventListener>()

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        listeners.add(listener)
        handler.post { listener.onDataChange(DataSnapshot(path.substringAfterLast('/'))) }
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        listeners.remove(listener)
    }
}
