/*
 * Holds one file's configuration: the file, its language kind and its optional compiler switches.
 * Getters expose these values through the ExternalFileConfiguration interface, and the data class
 * bases equality on all three values.
 */
package com.jetbrains.cidr.cpp.external.system.model.impl

import com.intellij.serialization.PropertyMapping
import com.jetbrains.cidr.cpp.external.system.model.ExternalFileConfiguration
import com.jetbrains.cidr.lang.OCLanguageKind
import java.io.File

/**
 * PropertyMapping names each constructor parameter so the serializer can rebuild the object. Value
 * equality lets the builders' sets drop duplicate file configurations.
 */
internal data class ExternalFileConfigurationImpl @PropertyMapping("file", "languageKind", "compilerSwitches") constructor(private val file: File,
                                                                                                                          private val languageKind: OCLanguageKind,
                                                                                                                          private val compilerSwitches: List<String>?) : ExternalFileConfiguration {
  override fun getFile() = file

  override fun getLanguageKind() = languageKind

  /**
   * This is null when the builder received no switches.
   */
  override fun getCompilerSwitches() = compilerSwitches
}
