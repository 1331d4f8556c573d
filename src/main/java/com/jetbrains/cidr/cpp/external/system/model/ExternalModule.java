/*
 * Serializable holder of a module's resolve configurations, stored in the external system data
 * model under its own key.
 */
package com.jetbrains.cidr.cpp.external.system.model;

import com.intellij.openapi.externalSystem.model.Key;
import com.intellij.openapi.externalSystem.model.ProjectKeys;

import java.io.Serializable;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface ExternalModule extends Serializable {
  /**
   * A processing weight one above ProjectKeys.MODULE places this data just after module data.
   */
  Key<ExternalModule> OC_MODULE_KEY = Key.create(ExternalModule.class, ProjectKeys.MODULE.getProcessingWeight() + 1);

  @NotNull
  Collection<ExternalResolveConfiguration> getResolveConfigurations();
}
