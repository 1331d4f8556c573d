// Stand-in for the IDE host: the tree of data that an external system reports for a project.
package com.intellij.openapi.externalSystem.model

import com.intellij.openapi.externalSystem.model.project.ContentRootData
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.intellij.openapi.externalSystem.model.project.ProjectData
import java.util.concurrent.CopyOnWriteArrayList

/** The kind of data a node holds; lighter nodes are processed first. */
data class Key<T>(val dataType: String, val processingWeight: Int) {
  companion object {
    @JvmStatic
    fun <T> create(dataClass: Class<T>, processingWeight: Int) = Key<T>(dataClass.name, processingWeight)
  }
}

object ProjectKeys {
  @JvmField
  val PROJECT = Key.create(ProjectData::class.java, 50)
  @JvmField
  val MODULE = Key.create(ModuleData::class.java, 70)
  @JvmField
  val CONTENT_ROOT = Key.create(ContentRootData::class.java, 110)
}

data class ProjectSystemId(val id: String)

class DataNode<T : Any>(val key: Key<T>, val data: T, parent: DataNode<*>?) {
  var parent = parent
    private set
  val children: MutableList<DataNode<*>> = CopyOnWriteArrayList()

  fun <C : Any> createChild(key: Key<C>, data: C) = DataNode(key, data, this).also { children += it }

  fun addChild(child: DataNode<*>) {
    child.parent = this
    children += child
  }
}

class ExternalProjectInfo(val externalProjectStructure: DataNode<ProjectData>?)
