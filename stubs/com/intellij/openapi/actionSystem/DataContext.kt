// Stand-in for the IDE host: action data.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project

fun interface DataContext {
  fun getData(dataId: String): Any?
}

class AnActionEvent(val project: Project?)
