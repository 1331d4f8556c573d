// Stand-in for the IDE host: a logger over java.util.logging; debug output shows at level FINE.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger(private val logger: java.util.logging.Logger) {
  val isDebugEnabled: Boolean
    get() = logger.isLoggable(Level.FINE)

  fun debug(message: String) = logger.fine(message)

  fun assertTrue(value: Boolean) {
    if (!value) logger.severe("Assertion failed")
  }

  companion object {
    @JvmStatic
    fun getInstance(aClass: Class<*>) = Logger(java.util.logging.Logger.getLogger(aClass.name))
  }
}

inline fun Logger.debug(lazyMessage: () -> String) {
  if (isDebugEnabled) debug(lazyMessage())
}
