// Stand-in for the IDE host: the data of project, module and content root nodes.
package com.intellij.openapi.externalSystem.model.project

import com.intellij.openapi.externalSystem.model.ProjectSystemId

class ProjectData(val owner: ProjectSystemId, val externalName: String, val linkedExternalProjectPath: String)

class ModuleData(
  val id: String,
  val owner: ProjectSystemId,
  val moduleTypeId: String,
  val externalName: String,
  val moduleFileDirectoryPath: String,
  val linkedExternalProjectPath: String
)

class ContentRootData(val owner: ProjectSystemId, val rootPath: String)
