/*
 * Parse failure reporting a command whose file entry is invalid; file and command text fill the
 * message.
 */
package com.jetbrains.cidr.cpp.external.system.project.command

import com.intellij.openapi.util.NlsSafe
import com.jetbrains.cidr.cpp.external.system.CLionExternalSystemBundle

class IncorrectFile(@NlsSafe val file: String, @NlsSafe val command: String) :
  CPPCommandParserResult.CPPCommandParserFailure(
    CLionExternalSystemBundle.message("command.incorrect.file.message", file, command)
  )
