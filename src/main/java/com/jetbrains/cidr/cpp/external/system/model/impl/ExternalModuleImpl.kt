/*
 * Wraps a set of resolve configurations as an ExternalModule.
 */
package com.jetbrains.cidr.cpp.external.system.model.impl

import com.jetbrains.cidr.cpp.external.system.model.ExternalModule
import com.jetbrains.cidr.cpp.external.system.model.ExternalResolveConfiguration

/**
 * JvmOverloads adds a no-argument constructor that starts from an empty HashSet.
 */
internal data class ExternalModuleImpl @JvmOverloads constructor(private val resolves: MutableSet<ExternalResolveConfiguration> = HashSet()) : ExternalModule {
  override fun getResolveConfigurations(): MutableCollection<ExternalResolveConfiguration> {
    // The set is returned itself, not a copy, so changes made by callers alter the module.
    return resolves
  }
}
