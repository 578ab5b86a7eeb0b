package logging

import android.util.Log

object DebugLog {

    // Levels count up from verbose: 0 verbose, 1 debug, 2 info, 3 warn, 4 error.
    fun write(level: Int, tag: String, format: String, vararg args: Any?) {
        // Log.VERBOSE is 2, so level 1 maps to DEBUG (3) and level 4 to ERROR (6).
        Log.println(Log.VERBOSE + level, tag, String.format(format, *args))
    }
}
