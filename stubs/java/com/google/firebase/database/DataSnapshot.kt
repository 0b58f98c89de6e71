// Stand-in for the Firebase Realtime Database's DataSnapshot, which no registry here serves: the
// data at a location, here always empty; it names the location's key.
package com.google.firebase.database

class DataSnapshot internal constructor(val key: String)
