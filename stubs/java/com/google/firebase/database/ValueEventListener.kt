// Stand-in for the Firebase Realtime Database's ValueEventListener, which no registry here serves:
// told a location's data, or that listening was cancelled.
package com.google.firebase.database

interface ValueEventListener {
    fun onDataChange(dataSnapshot: DataSnapshot?)
    fun onCancelled(databaseError: DatabaseError?)
}
