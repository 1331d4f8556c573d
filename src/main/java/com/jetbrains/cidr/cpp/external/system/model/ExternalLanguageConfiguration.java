/*
 * Serializable compiler settings for one language kind, gathered in a resolve configuration's
 * getLanguageConfigurations set; compiler kind, executable and switches are each nullable, so any
 * may be absent.
 */
package com.jetbrains.cidr.cpp.external.system.model;

import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@link ExternalResolveConfiguration#getLanguageConfigurations()}
 */
public interface ExternalLanguageConfiguration extends Serializable {
  @NotNull
  OCLanguageKind getLanguageKind();

  @Nullable
  OCCompilerKind getCompilerKind();

  @Nullable
  File getCompilerExecutable();

  @Nullable
  List<String> getCompilerSwitches();
}
