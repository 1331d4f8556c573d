// Stand-in for the IDE host: the C/C++ log.
package com.jetbrains.cidr.cpp

import com.intellij.openapi.diagnostic.Logger

object CPPLog {
  val LOG = Logger.getInstance(CPPLog::class.java)
}
