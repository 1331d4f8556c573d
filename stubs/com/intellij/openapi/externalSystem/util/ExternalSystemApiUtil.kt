// Stand-in for the IDE host: external system helpers. There is a manager for every system that
// has project data.
package com.intellij.openapi.externalSystem.util

import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.Key
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager
import com.intellij.openapi.util.io.FileUtil
import java.nio.file.Path

class ExternalSystemManager(val systemId: ProjectSystemId)

@Suppress("UNCHECKED_CAST")
object ExternalSystemApiUtil {
  @JvmStatic
  fun toCanonicalPath(path: String): String = FileUtil.toSystemIndependentName(Path.of(path).toAbsolutePath().normalize().toString())

  /**
   * Lists only systems that have imported data, not every registered external system manager as
   * the platform does.
   */
  @JvmStatic
  fun getAllManagers(): List<ExternalSystemManager> = ProjectDataManager.getInstance().systemIds.map(::ExternalSystemManager)

  @JvmStatic
  fun <T : Any> findAll(node: DataNode<*>, key: Key<T>): List<DataNode<T>> = node.children.filter { it.key == key } as List<DataNode<T>>

  @JvmStatic
  fun <T : Any> findParent(node: DataNode<*>, key: Key<T>): DataNode<T>? =
    generateSequence(node.parent) { it.parent }.firstOrNull { it.key == key } as DataNode<T>?
}
