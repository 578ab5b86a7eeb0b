// Stand-in for a minified Firebase Storage task step (Firebase is not served by Maven Central):
// k() runs its work, a() marks it finished.
package com.google.firebase.storage

class u_2(private val work: Runnable) {

    var isFinished: Boolean = false
        private set

    fun k() {
        work.run()
    }

    fun a() {
        isFinished = true
    }
}
