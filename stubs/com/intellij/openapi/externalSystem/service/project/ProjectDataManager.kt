// Stand-in for the IDE host: keeps each project's imported data nodes per external system.
package com.intellij.openapi.externalSystem.service.project

import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ExternalProjectInfo
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object ProjectDataManager {
  private val data = ConcurrentHashMap<Pair<Project, ProjectSystemId>, MutableList<ExternalProjectInfo>>()

  val systemIds: List<ProjectSystemId>
    get() = data.keys.map { it.second }.distinct()

  @JvmStatic
  fun getInstance() = this

  /**
   * Only records the node; unlike the platform, no data services run, so the project itself is
   * unchanged.
   */
  fun importData(node: DataNode<ProjectData>, project: Project) {
    data.computeIfAbsent(project to node.data.owner) { CopyOnWriteArrayList() }.add(ExternalProjectInfo(node))
  }

  fun getExternalProjectsData(project: Project, systemId: ProjectSystemId): List<ExternalProjectInfo> = data[project to systemId].orEmpty()
}
