// Stand-in for Firebase Messaging (not served by Maven Central): m() records that it was asked
// to start.
package com.google.firebase.messaging

class FirebaseMessaging {

    var startRequests: Int = 0
        private set

    fun m() {
        startRequests++
    }
}
