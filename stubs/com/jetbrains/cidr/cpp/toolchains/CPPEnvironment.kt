// Stand-in for the IDE host: the environment of a named toolchain on this machine.
package com.jetbrains.cidr.cpp.toolchains

import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment

class CPPEnvironment(toolchainName: String) : CidrToolEnvironment() {
  val toolchain = Toolchain(toolchainName)

  /** The path as the toolchain sees it; a local toolchain sees host paths. */
  fun toEnvPath(path: String): String = path

  class Toolchain(val name: String)
}
