/*
 * Finds the toolchain name of a resolve configuration by scanning every external module's resolve
 * configurations for one whose composed id equals its uniqueId. It returns null when nothing
 * matches.
 */
package com.jetbrains.cidr.cpp.external.system.project

import com.jetbrains.cidr.cpp.external.system.workspace.ExternalWorkspace
import com.jetbrains.cidr.cpp.toolchains.project.OCResolveConfigurationToolchainProvider
import com.jetbrains.cidr.cpp.toolchains.project.ToolchainQueryResult
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration

class ExternalResolveConfigurationToolchainProvider : OCResolveConfigurationToolchainProvider {
  override fun getAssociatedToolchainNameInfo(configuration: OCResolveConfiguration): ToolchainQueryResult? {
    val project = configuration.project
    val externalModules = ExternalWorkspace.findExternalModules(project)
    // configurationId gets the module id only when more than one module exists, and null for a
    // single module.
    val multipleModules = externalModules.size > 1
    for ((moduleData, externalModule) in externalModules) {
      for (resolveConfiguration in externalModule.resolveConfigurations) {
        if (ExternalWorkspace.configurationId(resolveConfiguration.id, if (multipleModules) moduleData.id else null) == configuration.uniqueId) {
          // The first match wins, even if a later module yields the same composed id.
          return ToolchainQueryResult(resolveConfiguration.toolchainName)
        }
      }
    }
    return null
  }
}
