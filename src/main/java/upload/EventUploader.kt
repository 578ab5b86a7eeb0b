package upload

import store.EventStore

class EventUploader(val guard: Any?, private val sender: EventSender) {

    // Sends every stored event and clears them; returns how many were sent. Run inside the store's critical section.
    fun upload(): Int {
        // guard must be the EventStore; anything else throws ClassCastException.
        val store = guard as EventStore
        // Copied first, so the list the sender gets is not emptied by clear().
        val events = ArrayList(store.events)
        sender.send(events)
        // Cleared only after send returns; if send throws, the events stay stored.
        store.events.clear()
        return events.size
    }
}
