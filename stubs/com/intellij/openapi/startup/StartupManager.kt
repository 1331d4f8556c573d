// Stand-in for the IDE host: project start-up. A stand-in project is open from its creation, so
// work for after the opening runs at once.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

class StartupManager private constructor() {
  fun runAfterOpened(runnable: Runnable) = runnable.run()

  companion object {
    @JvmStatic
    fun getInstance(project: Project) = StartupManager()
  }
}
