package com.jetbrains.cidr.cpp.external.system.project.command

import com.intellij.openapi.actionSystem.DataContext

/**
 * Values for the macros of a compile command: the C and C++ compilers, the project directory, and
 * any other name the data context answers.
 */
data class CPPCommandDataContext(
  val cCompilerPath: String,
  val cxxCompilerPath: String,
  val projectDir: String,
  val dataContext: DataContext
)
