/*
 * Adds an external C/C++ module under the project data node, named after the project directory and
 * with one content root at that directory. First it checks the project's existing modules on the
 * UI thread under a write lock. If exactly one exists and is compatible, the new node takes that
 * module's name and the module's external options are bound to this system.
 */
package com.jetbrains.cidr.cpp.external.system.project

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.externalSystem.ExternalSystemModulePropertyManager
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.project.ContentRootData
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.ModuleTypeManager
import com.intellij.openapi.project.Project
import com.intellij.project.stateStore
import com.jetbrains.cidr.cpp.external.system.model.ExternalModule
import com.jetbrains.cidr.project.CidrModuleTypeProvider
import java.nio.file.Path

fun attachExternalModule(
    project: Project, systemId: ProjectSystemId,
    projectPath: Path,
    projectNode: DataNode<ProjectData>,
    externalModuleNode: DataNode<ExternalModule>
) {
  val moduleType = ModuleTypeManager.getInstance().defaultModuleType.id
  val reusableModuleTypes = setOf(moduleType, CidrModuleTypeProvider.moduleType.id)
  // Falls back to the directory-store folder under projectPath when the state store reports no
  // directory storage path.
  val projectStorePath: Path = project.stateStore.directoryStorePath ?: projectPath.resolve(Project.DIRECTORY_STORE_FOLDER)
  // Starts as the last path segment, so /work/mylib gives mylib, and is replaced by a reused
  // module's name below.
  var reusableModuleName = projectPath.fileName.toString()
  val moduleData = ModuleData(
      reusableModuleName, systemId, moduleType,
      reusableModuleName,
      ExternalSystemApiUtil.toCanonicalPath(projectStorePath.toString()),
      ExternalSystemApiUtil.toCanonicalPath(projectPath.toString())
  )
  // invokeAndWaitIfNeeded blocks the caller until the write action ends, so reusableModuleName is
  // settled before the node is created.
  invokeAndWaitIfNeeded(ModalityState.nonModal()) {
    runWriteAction {
      // Reuse the only existing module if its type and external system are compatible
      val modules = ModuleManager.getInstance(project).modules
      if (modules.size == 1) {
        val mod = modules[0]
        if (mod.moduleTypeName in reusableModuleTypes) {
          val externalOptions = ExternalSystemModulePropertyManager.getInstance(mod)
          val externalSystemId = externalOptions.getExternalSystemId()
          // A module linked to no system (null id) or to this one can be reused, but one owned by
          // another external system is left alone.
          if (externalSystemId == null || externalSystemId == systemId.id) {
            reusableModuleName = mod.name
            // moduleData still carries the directory name, so the options receive a renamed copy.
            moduleData.withName(reusableModuleName).also {
              externalOptions.setExternalOptions(systemId, it, projectNode.data)
            }
          }
        }
      }
    }
  }
  // withName is applied again because it returns a copy and moduleData itself is never changed.
  projectNode.createChild(ProjectKeys.MODULE, moduleData.withName(reusableModuleName)).also { moduleNode ->
    moduleNode.createChild(ProjectKeys.CONTENT_ROOT, ContentRootData(systemId, projectPath.toString()))
    moduleNode.addChild(externalModuleNode)
  }
}

/**
 * Only the six constructor values are carried over, and name is used both as the external name and
 * as the internal name.
 */
private fun ModuleData.withName(name: String) = ModuleData(
    name,
    owner,
    moduleTypeId,
    name,
    moduleFileDirectoryPath,
    linkedExternalProjectPath
)
