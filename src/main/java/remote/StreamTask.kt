package remote

import logging.DebugLog

class StreamTask(private val stream: BaseStream, private val kind: Int) : Runnable {

    override fun run() {
        // Kind 1: the health check fired while the stream stayed open.
        if (kind == 1) {
            // Clearing it records that no health check is pending any longer.
            stream.healthCheck = null
            // Level 1 is debug; %x prints the stream's identity hash in hex.
            DebugLog.write(1, stream.javaClass.simpleName, "(%x) Stream is healthy", System.identityHashCode(stream))
        }
    }
}
