// Stand-in for the IDE host: which projects the user trusts; none until told.
package com.intellij.ide.trustedProjects

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

object TrustedProjects {
  private val trusted = ConcurrentHashMap.newKeySet<Project>()

  @JvmStatic
  fun isProjectTrusted(project: Project) = project in trusted

  @JvmStatic
  fun setProjectTrusted(project: Project, isTrusted: Boolean) {
    if (isTrusted) trusted += project else trusted -= project
  }
}
