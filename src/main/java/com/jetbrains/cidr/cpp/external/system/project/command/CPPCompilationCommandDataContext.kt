/*
 * Expands $NAME$ macros in a command string: the three fixed names take the context's compiler and
 * directory paths, and any other name asks the data context, falling back to DEFAULT_VALUE when
 * that gives no String.
 */
package com.jetbrains.cidr.cpp.external.system.project.command

import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.TestOnly

@NonNls
const val DEFAULT_VALUE = ""

/**
 * Matches $NAME$ with word characters only. Being non-greedy, "$A$$B$" yields two macros.
 */
private val MACRO_REGEX by lazy { "\\$(?<MACRO>\\w+?)\\$".toRegex() }

@Suppress("FunctionName")
@TestOnly
fun CPPCommandDataContext.expandInString(string: String?) = string?.run {
  MACRO_REGEX.replace(string) {
    when (it.groups["MACRO"]?.value) {
      "C_COMPILER" -> cCompilerPath
      "CXX_COMPILER" -> cxxCompilerPath
      "PROJECT_DIR" -> projectDir
      else -> dataContext.getData(it.groups["MACRO"]?.value!!) as? String ?: DEFAULT_VALUE
    }
  }
}
