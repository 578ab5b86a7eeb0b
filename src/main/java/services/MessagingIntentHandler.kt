package services

import android.content.Intent
import com.google.android.gms.tasks.TaskCompletionSource

/**
 * The test expects a timeout to finish completion successfully and log the intent's action.
 */
class MessagingIntentHandler(val intent: Intent) {

    // Finished when the intent was processed, or when processing took too long.
    val completion: TaskCompletionSource<Any?> = TaskCompletionSource()
}
