// Stand-in for the IDE host: the code-insight workspace. Each client's configurations are replaced
// when its modifiable model commits.
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.hostService
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import java.io.File
import java.util.concurrent.ConcurrentHashMap

data class OCVariant(val names: List<String>)

class OCCompilerSettings(val languageKind: OCLanguageKind) {
  var compilerKind: OCCompilerKind? = null
    private set
  var compilerExecutable: File? = null
    private set
  var workingDirectory: File? = null
    private set
  var switches: CidrCompilerSwitches? = null
    private set

  fun setCompiler(kind: OCCompilerKind?, executable: File?, workingDirectory: File) {
    compilerKind = kind
    compilerExecutable = executable
    this.workingDirectory = workingDirectory
  }

  fun setCompilerSwitches(switches: CidrCompilerSwitches?) {
    this.switches = switches
  }
}

class OCResolveConfiguration(val project: Project, val uniqueId: String, val name: String, val variant: OCVariant?) {
  val languageSettings = LinkedHashMap<OCLanguageKind, OCCompilerSettings>()
  /** Source file URLs with their settings. */
  val sources = LinkedHashMap<String, OCCompilerSettings>()

  fun getLanguageCompilerSettings(languageKind: OCLanguageKind) = languageSettings.getOrPut(languageKind) { OCCompilerSettings(languageKind) }

  fun addSource(url: String, languageKind: OCLanguageKind) = OCCompilerSettings(languageKind).also { sources[url] = it }
}

class OCWorkspace private constructor(private val project: Project) {
  private val configurations = ConcurrentHashMap<String, List<OCResolveConfiguration>>()

  fun getConfigurations(clientKey: String): List<OCResolveConfiguration> = configurations[clientKey].orEmpty()

  /**
   * replaceAll is ignored in this stub: every commit replaces the client's whole list with the
   * configurations added to this model.
   */
  fun getModifiableModel(clientKey: String, replaceAll: Boolean) = ModifiableModel(clientKey)

  inner class ModifiableModel(private val clientKey: String) : Disposable {
    private val added = ArrayList<OCResolveConfiguration>()

    // fileSeparators is ignored.
    fun addConfiguration(id: String, name: String, variant: OCVariant?, fileSeparators: List<Char>) =
      OCResolveConfiguration(project, id, name, variant).also { added += it }

    // No pre-commit step happens; only commit changes the workspace.
    fun preCommit() {}

    fun commit() {
      configurations[clientKey] = added.toList()
    }

    // Does no more than commit.
    fun commitAndContribute() = commit()

    override fun dispose() {}
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project) = project.hostService { OCWorkspace(project) }
  }
}

object OCWorkspaceInitializationUtil {
  /** The stand-in workspace is initialized from its creation, so the action runs at once. */
  @JvmStatic
  fun runWhenOrIfOCWorkspaceIsInitialized(project: Project, parentDisposable: Disposable, action: () -> Unit) = action()
}
