/*
 * Collects what one resolve configuration needs: an id, a display name, a build working directory,
 * optional variants and toolchain name, and sets of language and file configurations. The
 * with-methods add to or replace these values and return the builder for chaining. Invoking the
 * builder hands the current state to a new resolve configuration.
 */
package com.jetbrains.cidr.cpp.external.system.model.impl

import com.jetbrains.cidr.cpp.external.system.model.ExternalFileConfiguration
import com.jetbrains.cidr.cpp.external.system.model.ExternalLanguageConfiguration
import com.jetbrains.cidr.cpp.external.system.model.ExternalResolveConfiguration
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import java.io.File
import java.util.LinkedHashSet

class ExternalResolveConfigurationBuilder(
  val id: @NonNls String,
  val configName: @Nls String,
  val buildWorkingDir: File) {

  /**
   * Variants accumulate across calls: withVariants("a") followed by withVariants("b", "c") gives
   * [a, b, c].
   */
  private val variants: MutableList<String> = mutableListOf()
  private var toolchainName: String? = null
  /**
   * Linked sets drop configurations equal to one already added and keep insertion order.
   */
  private val languageConfigurations: MutableSet<ExternalLanguageConfiguration> = LinkedHashSet()
  private val fileConfigurations: MutableSet<ExternalFileConfiguration> = LinkedHashSet()

  operator fun invoke(): ExternalResolveConfiguration {
    return ExternalResolveConfigurationImpl(id, configName,
                                            variants.ifEmpty { null },
                                            buildWorkingDir, toolchainName, languageConfigurations, fileConfigurations)
  }

  fun withVariants(vararg variant: @NonNls String): ExternalResolveConfigurationBuilder {
    variants.addAll(variant)
    return this
  }

  fun withToolchainName(toolchainName: @NonNls String?): ExternalResolveConfigurationBuilder {
    // Each call replaces the previous name, and passing null clears it.
    this.toolchainName = toolchainName
    return this
  }

  fun withLanguageConfiguration(languageConfiguration: ExternalLanguageConfiguration): ExternalResolveConfigurationBuilder {
    languageConfigurations.add(languageConfiguration)
    return this
  }

  fun withFileConfiguration(fileConfiguration: ExternalFileConfiguration): ExternalResolveConfigurationBuilder {
    fileConfigurations.add(fileConfiguration)
    return this
  }
}
