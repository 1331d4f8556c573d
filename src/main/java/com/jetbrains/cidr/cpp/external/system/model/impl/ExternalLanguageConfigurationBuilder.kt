/*
 * Collects per-language compiler settings: kind, executable and switches, for one language kind
 * that defaults to C++. Each setter returns the builder, so calls can be chained. Invoking the
 * builder passes the current values, including the switch list itself, to a new language
 * configuration.
 */
package com.jetbrains.cidr.cpp.external.system.model.impl

import com.jetbrains.cidr.cpp.external.system.model.ExternalLanguageConfiguration
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import java.io.File

class ExternalLanguageConfigurationBuilder(val languageKind: OCLanguageKind = CLanguageKind.CPP) {
  /**
   * Kind and executable stay null unless set. Their setters replace the previous value, and
   * passing null clears it.
   */
  private var compilerKind: OCCompilerKind? = null
  private var compilerExecutable: File? = null
  private var compilerSwitches: MutableList<String>? = null


  /**
   * The built object holds this builder's switch list, so switches added later through this
   * builder also show up in it.
   */
  operator fun invoke(): ExternalLanguageConfiguration {
    return ExternalLanguageConfigurationImpl(languageKind, compilerKind, compilerExecutable, compilerSwitches)
  }

  fun withCompilerKind(compilerKind: OCCompilerKind?): ExternalLanguageConfigurationBuilder {
    this.compilerKind = compilerKind
    return this
  }

  fun withCompilerExecutable(compilerExecutable: File?): ExternalLanguageConfigurationBuilder {
    this.compilerExecutable = compilerExecutable
    return this
  }

  fun withCompilerSwitches(compilerSwitches: List<String>): ExternalLanguageConfigurationBuilder {
    // The list is created on first use. Repeated calls append, so passing ["-O2"] and then
    // ["-Wall"] yields ["-O2", "-Wall"].
    if (this.compilerSwitches == null) {
      this.compilerSwitches = ArrayList()
    }
    this.compilerSwitches!!.addAll(compilerSwitches)
    return this
  }
}
