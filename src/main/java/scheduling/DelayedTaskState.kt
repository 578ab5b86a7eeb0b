package scheduling

/**
 * owner is the WorkQueue that created it; handle stays null until the task is armed.
 */
class DelayedTaskState(var owner: Any?, var handle: Any?, var task: Any?) {

    // A null handle tells the delayed task that it was cancelled or already ran.
    fun markDone() {
        handle = null
    }
}
