/*
 * Base configuration that holds the logger for its subclasses.
 */
package settings

import logging.Logger

open class LoggerConfig(val logger: Logger)
