// Stand-in for the IDE host: registry keys, read from the JVM system properties of the same name.
package com.intellij.openapi.util.registry

class Registry private constructor(private val key: String) {
  fun asBoolean(): Boolean = java.lang.Boolean.getBoolean(key)

  companion object {
    @JvmStatic
    fun get(key: String) = Registry(key)
  }
}
