// Stand-in for the IDE host: the workspace model, keeping URLs under the entity source that added
// them.
package com.intellij.platform.backend.workspace

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.hostService
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import java.util.concurrent.ConcurrentHashMap

class WorkspaceModel private constructor() {
  private val virtualFileUrlManager = VirtualFileUrlManager()
  val excludeRoots = ConcurrentHashMap<EntitySource, List<VirtualFileUrl>>()

  fun getVirtualFileUrlManager() = virtualFileUrlManager

  class VirtualFileUrlManager {
    fun getOrCreateFromUrl(url: String) = VirtualFileUrl(url)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project) = project.hostService { WorkspaceModel() }
  }
}
