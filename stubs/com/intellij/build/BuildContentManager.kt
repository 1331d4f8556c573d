// Stand-in for the IDE host: the build view. A view manager keeps the events it receives; the
// tool window counts its activations.
package com.intellij.build

import com.intellij.build.events.BuildEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.hostService
import java.util.concurrent.CopyOnWriteArrayList

abstract class AbstractViewManager(val project: Project) {
  val events = CopyOnWriteArrayList<BuildEvent>()

  abstract fun getViewName(): String

  fun onEvent(buildId: Any, event: BuildEvent) {
    events += event
  }
}

class DefaultBuildDescriptor(val id: Any, val title: String, val workingDir: String, val startTime: Long)

class ToolWindow {
  @Volatile
  var activations = 0
    private set

  fun activate(runnable: Runnable?, autoFocusContents: Boolean) {
    activations++
    runnable?.run()
  }
}

class BuildContentManager private constructor() {
  private val toolWindow = ToolWindow()

  fun getOrCreateToolWindow() = toolWindow

  companion object {
    @JvmStatic
    fun getInstance(project: Project) = project.hostService { BuildContentManager() }
  }
}
