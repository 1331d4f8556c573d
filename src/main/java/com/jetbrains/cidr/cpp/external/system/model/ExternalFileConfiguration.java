/*
 * Serializable build settings for one source file, collected by a resolve configuration's
 * getFileConfigurations.
 */
package com.jetbrains.cidr.cpp.external.system.model;

import com.jetbrains.cidr.lang.OCLanguageKind;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ExternalFileConfiguration extends Serializable {
  @NotNull
  File getFile();

  @NotNull
  OCLanguageKind getLanguageKind();

  /**
   * Null is allowed here, so callers must check before reading switches.
   */
  @Nullable
  List<String> getCompilerSwitches();
}
