// Stand-in for the Firebase Realtime Database, which no registry here serves: there is no hosted
// database, so it is an empty local one whose references (one per path) take value listeners.
package com.google.firebase.database

class FirebaseDatabase private constructor() {
    private val references = mutableMapOf<String, DatabaseReference>()

    fun getReference(path: String): DatabaseReference = references.getOrPut(path) { DatabaseReference(path) }

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}
