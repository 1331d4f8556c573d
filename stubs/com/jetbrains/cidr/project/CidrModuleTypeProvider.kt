// Stand-in for the IDE host: the C/C++ module type and the classpath storage extension.
package com.jetbrains.cidr.project

import com.intellij.openapi.module.ModuleType

object CidrModuleTypeProvider {
  val moduleType = ModuleType("CPP_MODULE")
}

abstract class CidrClasspathStorageProvider {
  abstract fun getID(): String
}
