// Stand-in for the IDE host: the extension that tells which toolchain a configuration uses.
package com.jetbrains.cidr.cpp.toolchains.project

import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration

interface OCResolveConfigurationToolchainProvider {
  fun getAssociatedToolchainNameInfo(configuration: OCResolveConfiguration): ToolchainQueryResult?
}

data class ToolchainQueryResult(val toolchainName: String?)
