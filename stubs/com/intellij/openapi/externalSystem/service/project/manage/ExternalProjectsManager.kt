// Stand-in for the IDE host: keeps the external project paths marked dirty.
package com.intellij.openapi.externalSystem.service.project.manage

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.hostService
import java.util.concurrent.ConcurrentHashMap

class ExternalProjectsManager private constructor() {
  val externalProjectsWatcher = ExternalProjectsWatcher()

  class ExternalProjectsWatcher {
    val dirtyPaths: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // Only records the path; unlike the platform, no reload is suggested.
    fun markDirty(path: String) {
      dirtyPaths += path
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project) = project.hostService { ExternalProjectsManager() }
  }
}
