// Stand-in for Firebase Authentication's AuthResult, which no registry here serves: the result type
// of a sign-in Task; the code reads nothing from it.
package com.google.firebase.auth

class AuthResult
