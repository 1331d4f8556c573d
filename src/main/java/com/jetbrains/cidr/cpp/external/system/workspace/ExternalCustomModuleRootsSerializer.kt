/*
 * Module roots serializer that reuses the common implementation under the fixed id "External".
 */
package com.jetbrains.cidr.cpp.external.system.workspace

import com.jetbrains.cidr.project.workspace.CidrCustomModuleRootsSerializer

class ExternalCustomModuleRootsSerializer : CidrCustomModuleRootsSerializer() {
  override fun getId(): String = "External"
}
