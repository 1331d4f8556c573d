/*
 * Collects a source file, its language kind (C++ by default) and compiler switches, then turns
 * them into a file configuration when the builder is invoked.
 */
package com.jetbrains.cidr.cpp.external.system.model.impl

import com.jetbrains.cidr.cpp.external.system.model.ExternalFileConfiguration
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind
import java.io.File

class ExternalFileConfigurationBuilder(val file: File,
                                       val languageKind: OCLanguageKind = CLanguageKind.CPP) {
  private var switches: MutableList<String>? = null


  operator fun invoke(): ExternalFileConfiguration {
    return ExternalFileConfigurationImpl(file, languageKind, switches)
  }

  fun withCompilerSwitches(compilerSwitches: List<String>): ExternalFileConfigurationBuilder {
    // Switches stay null until the first call, so a builder that never gets switches yields null
    // rather than an empty list.
    if (this.switches == null) {
      this.switches = ArrayList()
    }
    this.switches!!.addAll(compilerSwitches)
    return this
  }
}
