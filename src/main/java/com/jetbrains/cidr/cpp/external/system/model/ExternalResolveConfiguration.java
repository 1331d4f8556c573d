package com.jetbrains.cidr.cpp.external.system.model;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents configuration in the scope of which sources will be compiled into TUs
 */
public interface ExternalResolveConfiguration extends Serializable {
  /**
   * Unique identifier of the resolve configuration within module
   */
  @NotNull
  @NonNls
  String getId();

  @NotNull
  @Nls
  String getConfigName();

  @Nullable
  @NonNls
  List<String> getVariant();

  /**
   * Working directory of the build for resolve configuration
   */
  @NotNull
  File getBuildWorkingDir();

  @Nullable
  @NonNls
  String getToolchainName();

  /**
   * Element equals and hashCode decide which configurations collapse as duplicates in these sets.
   */
  @NotNull
  Set<ExternalLanguageConfiguration> getLanguageConfigurations();

  @NotNull
  Set<ExternalFileConfiguration> getFileConfigurations();
}
