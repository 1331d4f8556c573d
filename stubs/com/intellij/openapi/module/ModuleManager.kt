// Stand-in for the IDE host: a project's modules and the module types.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.hostService
import java.util.concurrent.CopyOnWriteArrayList

class ModuleType(val id: String)

class Module(val name: String, val moduleTypeName: String)

class ModuleManager private constructor() {
  private val moduleList = CopyOnWriteArrayList<Module>()

  val modules: Array<Module>
    get() = moduleList.toTypedArray()

  /**
   * Unlike the platform, this needs no write action and writes no module file.
   */
  fun newModule(name: String, moduleTypeId: String) = Module(name, moduleTypeId).also { moduleList += it }

  companion object {
    @JvmStatic
    fun getInstance(project: Project) = project.hostService { ModuleManager() }
  }
}

object ModuleTypeManager {
  val defaultModuleType = ModuleType("GENERAL_MODULE")

  @JvmStatic
  fun getInstance() = this
}
