// Stand-in for the IDE host: tool environments and compiler switches.
package com.jetbrains.cidr.lang.toolchains

import java.io.File
import java.nio.file.Path

class HostMachine {
  fun getPath(path: String): Path = Path.of(path)
}

open class CidrToolEnvironment {
  val hostMachine = HostMachine()
  /**
   * Only the separator of the machine running the code.
   */
  val supportedFileSeparators: List<Char> = listOf(File.separatorChar)
}

class CidrCompilerSwitches(private val switches: List<String>) {
  enum class Format { RAW }

  fun getList(format: Format): List<String> = switches
}

class CidrSwitchBuilder {
  private val switches = ArrayList<String>()

  fun addAllRaw(raw: Collection<String>) = apply { switches += raw }

  fun build() = CidrCompilerSwitches(switches.toList())
}
