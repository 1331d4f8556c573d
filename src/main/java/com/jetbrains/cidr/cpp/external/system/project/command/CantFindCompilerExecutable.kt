/*
 * Parse failure reporting that the compiler executable named in a command could not be found, with
 * both in the message.
 */
package com.jetbrains.cidr.cpp.external.system.project.command

import com.intellij.openapi.util.NlsSafe
import com.jetbrains.cidr.cpp.external.system.CLionExternalSystemBundle

class CantFindCompilerExecutable(@NlsSafe val executable: String, @NlsSafe val command: String) :
  CPPCommandParserResult.CPPCommandParserFailure(
    CLionExternalSystemBundle.message("command.cannot.find.compiler.executable.message", executable, command)
  )
