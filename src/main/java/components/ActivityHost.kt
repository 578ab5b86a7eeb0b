/*
 * Wraps an Activity; refresh recreates it, which destroys the current instance.
 */
package components

import android.app.Activity

class ActivityHost(val activity: Activity) {

    companion object {
        fun refresh(host: ActivityHost) {
            host.activity.recreate()
        }
    }
}
