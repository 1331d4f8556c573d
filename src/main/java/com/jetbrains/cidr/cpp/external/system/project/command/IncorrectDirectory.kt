/*
 * Parse failure reporting a command whose directory is invalid; the directory and command text
 * fill the message.
 */
package com.jetbrains.cidr.cpp.external.system.project.command

import com.intellij.openapi.util.NlsSafe
import com.jetbrains.cidr.cpp.external.system.CLionExternalSystemBundle

class IncorrectDirectory(@NlsSafe val directory: String, @NlsSafe val command: String) :
  CPPCommandParserResult.CPPCommandParserFailure(
    CLionExternalSystemBundle.message("command.incorrect.directory.message", directory, command)
  )
