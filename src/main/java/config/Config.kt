/*
 * Logger configuration built on LoggerConfig that adds nothing of its own.
 */
package config

import logging.Logger
import settings.LoggerConfig

class Config(logger: Logger) : LoggerConfig(logger)
