/*
 * Accumulates resolve configurations into a set and wraps that set in a module when invoked.
 */
package com.jetbrains.cidr.cpp.external.system.model.impl

import com.jetbrains.cidr.cpp.external.system.model.ExternalModule
import com.jetbrains.cidr.cpp.external.system.model.ExternalResolveConfiguration
import java.util.Collections
import java.util.LinkedHashSet

class ExternalModuleBuilder {
  /**
   * Duplicate configurations, judged by equals, are kept once, in insertion order. Each add is
   * synchronized on the set.
   */
  private val resolveConfigurations = Collections.synchronizedSet(LinkedHashSet<ExternalResolveConfiguration>())

  operator fun invoke(): ExternalModule {
    // The module receives this set itself, so configurations added afterwards also appear in the
    // module.
    return ExternalModuleImpl(resolveConfigurations)
  }


  fun withResolveConfiguration(resolveConfiguration: ExternalResolveConfiguration): ExternalModuleBuilder {
    resolveConfigurations.add(resolveConfiguration)
    return this
  }

  fun withResolveConfigurations(resolveConfigurations: Collection<ExternalResolveConfiguration>): ExternalModuleBuilder {
    this.resolveConfigurations.addAll(resolveConfigurations)
    return this
  }
}
