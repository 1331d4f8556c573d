/*
 * Parse failure reporting that a source file is missing from a directory. Secondary constructors
 * accept the name as a path or split a full path.
 */
package com.jetbrains.cidr.cpp.external.system.project.command

import com.intellij.openapi.util.NlsSafe
import com.jetbrains.cidr.cpp.external.system.CLionExternalSystemBundle
import java.nio.file.Path

class FileDoesNotExist(@NlsSafe val fileName: String, val directory: Path) :
  CPPCommandParserResult.CPPCommandParserFailure(
    CLionExternalSystemBundle.message("command.file.does.not.exist", fileName, directory)
  ) {
  /**
   * require throws IllegalArgumentException unless the path has exactly one name element, so
   * "a.cpp" passes and "src/a.cpp" fails.
   */
  @Throws(IllegalArgumentException::class)
  constructor(@NlsSafe fileName: Path, directory: Path) : this(fileName.ensureIsFileName().toString(), directory)
  /**
   * Splits a full path into its last element, always a single name, and its parent directory.
   */
  constructor(environmentFile: Path) : this(environmentFile.fileName, environmentFile.parent)

  private companion object {
    private fun Path.ensureIsFileName(): Path {
      require(nameCount == 1) { "The file ($this) should be just a file name (i. e. it shouldn't have a parent)" }
      return this
    }
  }
}
