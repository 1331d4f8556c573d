/*
 * Holds compiler settings for one language kind. It exposes them through
 * ExternalLanguageConfiguration getters, and the data class bases equality on all four values.
 */
package com.jetbrains.cidr.cpp.external.system.model.impl

import com.jetbrains.cidr.cpp.external.system.model.ExternalLanguageConfiguration
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import java.io.File

/**
 * Two configurations with equal fields count as duplicates in a resolve configuration builder's
 * set.
 */
internal data class ExternalLanguageConfigurationImpl(private val languageKind: OCLanguageKind,
                                                      private val compilerKind: OCCompilerKind?,
                                                      private val compilerExecutable: File?,
                                                      private val compilerSwitches: List<String>?) : ExternalLanguageConfiguration {
  override fun getLanguageKind() = languageKind

  override fun getCompilerKind() = compilerKind

  override fun getCompilerExecutable() = compilerExecutable

  /**
   * This is null when no switches were added through the builder.
   */
  override fun getCompilerSwitches() = compilerSwitches
}
