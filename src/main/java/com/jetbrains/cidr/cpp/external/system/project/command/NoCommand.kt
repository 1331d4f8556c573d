/*
 * Parse failure reporting that a command could not be parsed, quoting its file, directory and
 * command text.
 */
package com.jetbrains.cidr.cpp.external.system.project.command

import com.intellij.openapi.util.NlsSafe
import com.jetbrains.cidr.cpp.external.system.CLionExternalSystemBundle

class NoCommand(@NlsSafe val file: String, @NlsSafe val directory: String, @NlsSafe val command: String) :
  CPPCommandParserResult.CPPCommandParserFailure(
    CLionExternalSystemBundle.message("command.cannot.parse.message", file, directory, command)
  )
