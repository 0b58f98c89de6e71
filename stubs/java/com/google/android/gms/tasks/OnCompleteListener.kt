// Stand-in for Google Play services' OnCompleteListener (com.google.android.gms:play-services-tasks),
// which no registry here serves: told when a Task completes.
package com.google.android.gms.tasks

interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
