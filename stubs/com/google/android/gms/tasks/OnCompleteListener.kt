// Stand-in for Google Play services' OnCompleteListener (not served by Maven Central).
package com.google.android.gms.tasks

fun interface OnCompleteListener<T> {

    fun onComplete(task: Task<T>)
}
