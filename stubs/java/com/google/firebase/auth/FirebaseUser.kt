// Stand-in for Firebase Authentication's FirebaseUser, which no registry here serves: a signed-in
// user, known by its id.
package com.google.firebase.auth

class FirebaseUser(val uid: String)
