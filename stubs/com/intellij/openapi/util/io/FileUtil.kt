// Stand-in for the IDE host: path helpers.
package com.intellij.openapi.util.io

object FileUtilRt {
  @JvmStatic
  fun toSystemDependentName(path: String, separator: Char): String = path.replace('/', separator).replace('\\', separator)

  /** The path of [file] from [base], or null when they lie on different roots. */
  @JvmStatic
  fun getRelativePath(base: String, file: String, separator: Char): String? {
    val baseParts = base.trimEnd(separator).split(separator)
    val fileParts = file.split(separator)
    if (baseParts.first() != fileParts.first()) return null
    val common = baseParts.zip(fileParts).takeWhile { it.first == it.second }.size
    return (List(baseParts.size - common) { ".." } + fileParts.drop(common)).joinToString(separator.toString())
  }
}

object FileUtil {
  @JvmStatic
  fun toSystemIndependentName(path: String): String = path.replace('\\', '/')
}
