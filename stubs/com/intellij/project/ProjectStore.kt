// Stand-in for the IDE host: where a project keeps its settings.
package com.intellij.project

import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path

class ProjectStore(private val project: Project) {
  /** The project's store folder, or null while it does not exist. */
  val directoryStorePath: Path?
    get() = project.basePath.resolve(Project.DIRECTORY_STORE_FOLDER).takeIf { Files.isDirectory(it) }
}

val Project.stateStore: ProjectStore
  get() = ProjectStore(this)
