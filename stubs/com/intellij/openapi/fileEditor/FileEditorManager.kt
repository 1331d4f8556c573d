// Stand-in for the IDE host: editors. Opened files are kept in order; there are no unsaved
// documents to save.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.hostService
import com.intellij.testFramework.LightVirtualFile
import java.util.concurrent.CopyOnWriteArrayList

object FileDocumentManager {
  @JvmStatic
  fun getInstance() = this

  fun saveAllDocuments() {}
}

class FileEditorManager {
  val openFiles = CopyOnWriteArrayList<LightVirtualFile>()

  fun openFile(file: LightVirtualFile, focusEditor: Boolean) {
    openFiles += file
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project) = project.hostService { FileEditorManager() }
  }
}
