package com.jetbrains.cidr.cpp.external.system.project.command

import org.jetbrains.annotations.Nls

/**
 * Outcome of parsing one compile command.
 */
sealed class CPPCommandParserResult {
  /**
   * A command that cannot be used, with a message that says why.
   */
  open class CPPCommandParserFailure(@Nls val message: String) : CPPCommandParserResult()
}
