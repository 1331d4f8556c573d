/*
 * Holds one resolve configuration from an external build system, and each getter returns its
 * constructor value unchanged. Equality and hashing are overridden to use only id, so two
 * instances with the same id but different contents compare equal. The generated copy and toString
 * still cover every property.
 */
package com.jetbrains.cidr.cpp.external.system.model.impl

import com.jetbrains.cidr.cpp.external.system.model.ExternalFileConfiguration
import com.jetbrains.cidr.cpp.external.system.model.ExternalLanguageConfiguration
import com.jetbrains.cidr.cpp.external.system.model.ExternalResolveConfiguration
import java.io.File
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls

data class ExternalResolveConfigurationImpl(
    private val id: @NonNls String,
    private val configName: @Nls String,
    private val variant: @NonNls List<String>?,
    private val buildWorkingDir: File,
    private val toolchainName: @NonNls String?,
    private val languageConfigurations: Set<ExternalLanguageConfiguration>,
    private val fileConfigurations: Set<ExternalFileConfiguration>
) : ExternalResolveConfiguration
{
  override fun getId() = id

  override fun getConfigName() = configName

  override fun getVariant() = variant

  override fun getBuildWorkingDir() = buildWorkingDir

  override fun getToolchainName() = toolchainName

  override fun getLanguageConfigurations() = languageConfigurations

  override fun getFileConfigurations() = fileConfigurations

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Comparing runtime classes rather than using an is-check means another
    // ExternalResolveConfiguration implementation with the same id never equals this one.
    if (javaClass != other?.javaClass) return false

    other as ExternalResolveConfigurationImpl

    return id == other.id
  }

  override fun hashCode(): Int {
    // Hashing only id matches equals, so in a HashSet a second configuration with an existing id
    // is not added.
    return id.hashCode()
  }
}
