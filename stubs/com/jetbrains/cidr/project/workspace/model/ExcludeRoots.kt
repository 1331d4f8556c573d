// Stand-in for the IDE host: exclude roots in the workspace model. An entity source is accepted
// only when the MetadataStorageImpl of its package's impl subpackage knows it.
package com.jetbrains.cidr.project.workspace.model

import com.intellij.openapi.project.Project
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.metadata.impl.MetadataStorageBase
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

fun addOCExcludeRoots(project: Project, urls: List<VirtualFileUrl>, source: EntitySource) {
  val sourceClass = source.javaClass
  val storage = Class.forName(sourceClass.packageName + ".impl.MetadataStorageImpl").getField("INSTANCE").get(null) as MetadataStorageBase
  storage.getMetadataByTypeFqn(sourceClass.name)
  WorkspaceModel.getInstance(project).excludeRoots[source] = urls
}
