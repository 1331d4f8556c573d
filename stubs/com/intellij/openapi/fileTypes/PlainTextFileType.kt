// Stand-in for the IDE host: file types.
package com.intellij.openapi.fileTypes

class PlainTextFileType private constructor() {
  companion object {
    @JvmField
    val INSTANCE = PlainTextFileType()
  }
}
