// Stand-in for the host IDE platform's logger, written through java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val logger: java.util.logging.Logger) {
  fun info(message: String) = logger.log(Level.INFO, message)

  fun warn(message: String, throwable: Throwable?) = logger.log(Level.WARNING, message, throwable)

  fun error(message: String) = logger.log(Level.SEVERE, message)

  companion object {
    @JvmStatic
    fun getInstance(cls: Class<*>): Logger = Logger(java.util.logging.Logger.getLogger(cls.name))
  }
}
