// Stand-in for the Firebase Realtime Database's DatabaseError, which no registry here serves: the
// reason a listener was cancelled; the local database never cancels one.
package com.google.firebase.database

class DatabaseError
