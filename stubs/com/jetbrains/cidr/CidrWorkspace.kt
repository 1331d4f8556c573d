// Stand-in for the IDE host: the C/C++ layer's workspace messages and settings.
package com.jetbrains.cidr

object CidrWorkspaceBundle {
  private val messages = mapOf(
    "collect.compiler.info.error.message" to "Errors occurred while collecting compiler information",
    "collect.compiler.info.warning.message" to "Warnings occurred while collecting compiler information",
    "collect.compiler.info.cancelled.message" to "Collecting compiler information was cancelled"
  )

  @JvmStatic
  fun message(key: String): String = messages.getValue(key)
}

object CidrWorkspaceSettings {
  /** The JVM system property of the same name; off unless set to true. */
  @JvmStatic
  fun isOCResolveConfigurationEntityEnabled(): Boolean = java.lang.Boolean.getBoolean("oc.resolve.configuration.entity.enabled")
}
