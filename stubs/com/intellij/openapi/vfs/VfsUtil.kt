// Stand-in for the IDE host: file URLs.
package com.intellij.openapi.vfs

import com.intellij.openapi.util.io.FileUtil
import java.io.File

object VfsUtilCore {
  @JvmStatic
  fun pathToUrl(path: String) = "file://" + FileUtil.toSystemIndependentName(path)
}

object VfsUtil {
  @JvmStatic
  fun fileToUrl(file: File) = VfsUtilCore.pathToUrl(file.absolutePath)
}
