// Stand-in for the IDE host: C/C++ workspaces, their manager and the roots synchronizer.
package com.jetbrains.cidr.project.workspace

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.hostService
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.project.CidrClasspathStorageProvider
import org.jdom.Element
import java.io.File
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

interface ReloadableWorkspace

abstract class CidrCustomModuleRootsSerializer {
  abstract fun getId(): String
}

/** A workspace linked with a project directory, which is also its content root. */
abstract class CidrWorkspace(@JvmField protected val myProject: Project) {
  val project: Project
    get() = myProject
  var projectPathOrNull: Path? = null
    private set
  val projectPath: Path
    get() = checkNotNull(projectPathOrNull) { "The workspace is not linked" }
  val isLinked: Boolean
    get() = projectPathOrNull != null
  @Volatile
  var isInitialized = false
    private set
  @Volatile
  var contentRoots: List<File> = emptyList()
    private set
  protected var myContentRoot: File? = null
  protected val baseState: State
    get() = State(projectPathOrNull?.toString())

  fun linkWithProject(projectDir: Path, setContentRoot: Boolean) {
    projectPathOrNull = projectDir
    if (setContentRoot) myContentRoot = projectDir.toFile()
  }

  protected fun loadBaseState(state: State) {
    state.linkedPath?.let { linkWithProject(Path.of(it), true) }
  }

  open fun initializeAndStart(): Boolean {
    if (isInitialized) return false
    isInitialized = true
    return true
  }

  /** Initializes a linked workspace. */
  fun load(projectOpening: Boolean): Boolean = isLinked && initializeAndStart()

  open fun unload(projectClosing: Boolean): Boolean {
    if (!isInitialized) return false
    isInitialized = false
    return true
  }

  protected fun shouldLoadWorkspaceForProject() = isInitialized && !myProject.isDisposed

  /** The hidden folders directly under the content root. */
  protected fun collectExcludeRoots(contentRoot: File?): List<File> =
    contentRoot?.listFiles { file -> file.isDirectory && file.isHidden }.orEmpty().toList()

  protected fun createRootsInfo(configurations: List<OCResolveConfiguration>, roots: List<File>) = OCRootsSynchronizer.RootsInfo(configurations, roots)

  abstract fun collectRootsInfo(contentRoot: File?): OCRootsSynchronizer.RootsInfo

  fun updateContentRootsBlocking() {
    contentRoots = collectRootsInfo(myContentRoot).roots
  }

  /**
   * Here this only recomputes contentRoots through collectRootsInfo; no bridge module is created
   * in the workspace model.
   */
  suspend fun ensureBridgeModuleAndContentRoot() = updateContentRootsBlocking()

  class State(val linkedPath: String?) {
    fun createElement(): Element = Element("workspace").also { element -> linkedPath?.let { element.setAttribute("linkedPath", it) } }

    companion object {
      @JvmStatic
      fun loadStateElement(element: Element) = State(element.getAttributeValue("linkedPath"))
    }
  }
}

class CidrWorkspaceManager private constructor() {
  enum class State { INITIALIZED, LOADING, LOADED, NOT_LOADED }

  val states = ConcurrentHashMap<CidrWorkspace, State>()

  fun markInitialized(workspace: CidrWorkspace) = states.put(workspace, State.INITIALIZED)

  fun markLoading(workspace: CidrWorkspace) = states.put(workspace, State.LOADING)

  fun markLoaded(workspace: CidrWorkspace) = states.put(workspace, State.LOADED)

  fun markNotLoaded(workspace: CidrWorkspace) = states.put(workspace, State.NOT_LOADED)

  companion object {
    @JvmStatic
    fun getInstance(project: Project) = project.hostService { CidrWorkspaceManager() }

    suspend fun getInstanceAsync(project: Project) = getInstance(project)
  }
}

class OCRootsSynchronizer private constructor(private val project: Project) {
  class RootsInfo(val configurations: List<OCResolveConfiguration>, val roots: List<File>)

  @Volatile
  var legacyClasspathStorageId: String? = null
    private set

  /** Fails unless a registered classpath storage provider and module roots serializer have the id. */
  fun installLegacyClasspathStorage(id: String) {
    check(project.getExtensions(CidrClasspathStorageProvider::class.java).any { it.getID() == id } &&
          project.getExtensions(CidrCustomModuleRootsSerializer::class.java).any { it.getId() == id }) {
      "No classpath storage provider and module roots serializer with id $id"
    }
    legacyClasspathStorageId = id
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project) = project.hostService { OCRootsSynchronizer(project) }
  }
}
