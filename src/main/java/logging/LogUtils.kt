/*
 * Logs an error between a prefix and a one-character suffix through a Logger.
 */
package logging

object LogUtils {

    fun logError(prefix: String, error: Throwable, suffix: Char, logger: Logger) {
        logger.log("$prefix$error$suffix")
    }
}
