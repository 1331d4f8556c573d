// Stand-in for the IDE host: the external system options of a module.
package com.intellij.openapi.externalSystem

import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.module.Module
import java.util.concurrent.ConcurrentHashMap

class ExternalSystemModulePropertyManager private constructor() {
  @Volatile
  private var externalSystemId: String? = null

  fun getExternalSystemId() = externalSystemId

  /**
   * Keeps only the system id and ignores moduleData and projectData, which the platform also
   * records.
   */
  fun setExternalOptions(id: ProjectSystemId, moduleData: ModuleData, projectData: ProjectData?) {
    externalSystemId = id.id
  }

  companion object {
    private val managers = ConcurrentHashMap<Module, ExternalSystemModulePropertyManager>()

    @JvmStatic
    fun getInstance(module: Module): ExternalSystemModulePropertyManager = managers.computeIfAbsent(module) { ExternalSystemModulePropertyManager() }
  }
}
