package com.jetbrains.cidr.cpp.external.system.project.command

import java.io.File

/**
 * One compile command: the compiler, its arguments, the directory it runs in and the source file,
 * with the file's path as the command spelled it.
 */
data class CPPCommandObject(
  val compilerExecutable: File,
  val arguments: List<String>,
  val directory: File,
  val file: File,
  val originalFilePath: String
)
