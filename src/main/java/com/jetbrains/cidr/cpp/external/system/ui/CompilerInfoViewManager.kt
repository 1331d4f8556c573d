/*
 * Names the build view that shows compiler info output, taking its label from the bundle; all
 * other behavior comes from AbstractViewManager.
 */
package com.jetbrains.cidr.cpp.external.system.ui

import com.intellij.build.AbstractViewManager
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.external.system.CLionExternalSystemBundle

/**
 * Build view manager for compiler info output
 */
internal open class CompilerInfoViewManager(project: Project) : AbstractViewManager(project) {
  override fun getViewName() = CLionExternalSystemBundle.message("compiler.info.view.manager.name")
}
