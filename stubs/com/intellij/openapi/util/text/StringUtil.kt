// Stand-in for the IDE host: string helpers.
package com.intellij.openapi.util.text

object StringUtil {
  @JvmStatic
  fun replace(text: String, from: String, to: String): String = text.replace(from, to)
}
