// Stand-in for Firebase Authentication, which no registry here serves: anonymous sign-in without
// a sign-in service. It completes on the main thread, as the real one does, with a generated user
// id (kept for later sign-ins) and tells the auth state listeners.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseAuth private constructor() {
    interface AuthStateListener {
        fun onAuthStateChanged(firebaseAuth: FirebaseAuth)
    }

    private val handler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<AuthStateListener>()

    var currentUser: FirebaseUser? = null
        private set

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    fun signInAnonymously(): Task<AuthResult> {
        val task = Task<AuthResult>()
        handler.post {
            if (currentUser == null)
                currentUser = FirebaseUser(UUID.randomUUID().toString())
            task.complete(null)
            listeners.toList().forEach { it.onAuthStateChanged(this) }
        }
        return task
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
