/*
 * Keeps a C/C++ code model in step with the project data imported by an external build system.
 * Reload requests come in through update, which notifies listeners and pushes the module list into
 * a shared flow. A collector started at construction debounces that flow, cancels any run still in
 * progress when newer data arrives, and runs doUpdate under background progress. doUpdate saves
 * documents and refreshes exclude roots, then has the OC model updater build a model and commits
 * it along one of two paths. Compiler-info messages from the updater are logged and then shown as
 * a notification or in the build tool window; the UUID from reportStartEvent links the start event
 * to the later events.
 */
package com.jetbrains.cidr.cpp.external.system.workspace

import com.intellij.build.BuildContentManager
import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.events.BuildEvent
import com.intellij.build.events.EventResult
import com.intellij.build.events.FinishBuildEvent
import com.intellij.build.events.MessageEvent
import com.intellij.build.events.StartBuildEvent
import com.intellij.build.events.impl.FailureResultImpl
import com.intellij.build.events.impl.SkippedResultImpl
import com.intellij.build.events.impl.SuccessResultImpl
import com.intellij.ide.trustedProjects.TrustedProjects
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager
import com.intellij.openapi.externalSystem.service.project.manage.ExternalProjectsManager
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupManager
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.util.application
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.containers.MultiMap
import com.jetbrains.cidr.CidrWorkspaceBundle
import com.jetbrains.cidr.CidrWorkspaceSettings
import com.jetbrains.cidr.cpp.external.system.CLionExternalSystemBundle
import com.jetbrains.cidr.cpp.external.system.model.ExternalModule
import com.jetbrains.cidr.cpp.external.system.ui.CompilerInfoNotificationBuilder
import com.jetbrains.cidr.cpp.external.system.ui.CompilerInfoViewManager
import com.jetbrains.cidr.cpp.external.system.workspace.model.CLionExternalExcludeEntitySource
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.lang.workspace.OCWorkspaceInitializationUtil
import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfoCache.Message
import com.jetbrains.cidr.project.workspace.CidrWorkspace
import com.jetbrains.cidr.project.workspace.CidrWorkspaceManager
import com.jetbrains.cidr.project.workspace.OCRootsSynchronizer
import com.jetbrains.cidr.project.workspace.ReloadableWorkspace
import com.jetbrains.cidr.project.workspace.model.addOCExcludeRoots
import com.jetbrains.cidr.toolchains.EnvironmentProblems
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import org.jdom.Element
import java.io.File
import java.nio.file.Path
import java.util.UUID

/**
 * Subclasses supply the toolchain environment through createEnvironment. The persisted state is
 * only the base workspace state element.
 */
abstract class ExternalWorkspace(project: Project, val systemId: ProjectSystemId) : CidrWorkspace(project), ReloadableWorkspace,
                                                                                    PersistentStateComponent<Element>, Disposable {

  /**
   * Used as the key for this workspace's OC configurations in collectRootsInfo, and passed to the
   * model updater.
   */
  open val clientKey: String
    get() = systemId.id

  /**
   * With replay = 1 and DROP_OLDEST, tryEmit never fails and never suspends, and only the newest
   * module list is kept.
   */
  private val myReloadsFlow: MutableSharedFlow<Collection<Pair<ModuleData, ExternalModule>>> =
    MutableSharedFlow<Collection<Pair<ModuleData, ExternalModule>>>(
    replay = 1,
    onBufferOverflow = BufferOverflow.DROP_OLDEST,)
  /**
   * Reload collection runs in this project-level service scope, so its lifetime is bound to that
   * service.
   */
  private val myServiceScope = project.service<ExternalWorkspaceScope>().coroutineScope

  init {
    // debounce turns a burst of updates into a single run with the last list. For example, updates
    // at 0, 200 and 400 ms lead to one doUpdate at about 900 ms with the third list. collectLatest
    // cancels a doUpdate that is still running when a newer debounced list arrives.
    myServiceScope.launch {
      myReloadsFlow
        .debounce(500.milliseconds)
        .collectLatest { modules ->
          withBackgroundProgress(project, CLionExternalSystemBundle.message("external.project.reload.queue.title")) {
            doUpdate(modules)
          }
        }
    }
  }

  companion object {

    @JvmStatic
    fun findExternalModules(project: Project): Collection<Pair<ModuleData, ExternalModule>> {
      // Pairs each OC module node with its enclosing MODULE node. Nodes that have no such parent
      // are dropped, so every returned pair holds non-null data.
      return findExternalModuleNodes(project).map { ExternalSystemApiUtil.findParent(it, ProjectKeys.MODULE) to it }
        .filter { it.first != null }
        .map { it.first!!.data to it.second.data }
    }

    /**
     * Goes through every registered external system manager, drops duplicate and null project
     * structures, then collects the OC module nodes under each module node.
     */
    @JvmStatic
    fun findExternalModuleNodes(project: Project): Collection<DataNode<ExternalModule>> = ExternalSystemApiUtil.getAllManagers()
      .asSequence()
      .map { it.systemId }
      .flatMap { ProjectDataManager.getInstance().getExternalProjectsData(project, it) }
      .map { it.externalProjectStructure }
      .distinct()
      .filterNotNull()
      .flatMap { ExternalSystemApiUtil.findAll(it, ProjectKeys.MODULE) }
      .flatMap { ExternalSystemApiUtil.findAll(it, ExternalModule.OC_MODULE_KEY) }
      .toList()

    /**
     * For example, ("Debug", "app") gives "app: Debug", and ("Debug", null) gives "Debug"
     * unchanged.
     */
    fun configurationId(baseId: String, moduleName: String?): String {
      return if (moduleName == null) baseId else moduleName + ": " + baseId
    }

    private val LOG = Logger.getInstance(ExternalWorkspace::class.java)
  }

  /**
   * Bridges the updater's hooks back to this workspace: it supplies the environment and forwards
   * compiler-info reporting.
   */
  private val ocModelUpdater = object : ExternalOCWorkspaceUpdater(myProject, clientKey, this) {
    override fun createEnvironmentForToolchain(toolchainNameOrNullForDefault: String?): CidrToolEnvironment {
      val problems = EnvironmentProblems()
      // Called with checkIfFunctional false and no missing-toolchain callback. Any collected
      // problems go through throwAsExecutionException before the result is used.
      val environment = createEnvironment(project, toolchainNameOrNullForDefault, problems, false, null)
      problems.throwAsExecutionException()
      LOG.assertTrue(environment != null)
      return environment!!
    }

    override fun reportStartEvent(): UUID? {
      return this@ExternalWorkspace.reportStartEvent()
    }

    override fun reportMessages(
      messages: MultiMap<String, Message>, startEventId: UUID?, isCancelled: Boolean,
    ) {
      this@ExternalWorkspace.reportMessages(messages, startEventId, isCancelled
      )
    }
  }

  /**
   * Selects how content roots and the model are committed, both in initialize and in doUpdate.
   */
  open fun isOCResolveConfigurationEntityEnabled(): Boolean = CidrWorkspaceSettings.isOCResolveConfigurationEntityEnabled()

  abstract fun createEnvironment(
    project: Project?,
    toolchainNameOrNullForDefault: String?,
    problems: EnvironmentProblems,
    checkIfFunctional: Boolean,
    onMissingToolchain: Runnable?,
  ): CidrToolEnvironment?

  fun projectOpened() {
    // The result of load decides whether the manager records this workspace as loaded or not
    // loaded.
    if (load(true)) {
      CidrWorkspaceManager.getInstance(myProject).markLoaded(this)
    }
    else {
      CidrWorkspaceManager.getInstance(myProject).markNotLoaded(this)
    }
  }

  override fun dispose() {
    // Unloads with projectClosing set to true, which also clears the replay cache through unload.
    unload(true)
  }

  /**
   * Do not use directly. Use initialize(null) or selectProjectDir instead
   */
  override fun initializeAndStart(): Boolean {
    // Passing null means no project directory gets linked during initialization.
    return initialize(null)
  }

  /**
   * Do not use directly. Use selectProjectDir(newProjectDir) instead
   */
  fun initialize(openProjectDir: Path?): Boolean {
    // The base initialization must succeed first. Linking happens only when the workspace is not
    // yet linked and a directory was given.
    if (!super.initializeAndStart()) return false
    if (!this.isLinked && openProjectDir != null) {
      linkWithProject(openProjectDir, true)
    }

    OCRootsSynchronizer.getInstance(myProject).installLegacyClasspathStorage("External")

    // Root setup waits until the OC workspace is initialized. The listener notification below may
    // therefore fire before this block runs.
    OCWorkspaceInitializationUtil.runWhenOrIfOCWorkspaceIsInitialized(project, this) {
      if (!isOCResolveConfigurationEntityEnabled()) {
        // without the resolve configuration entity, content roots are updated synchronously in a write action
        runInEdt {
          runWriteAction {
            LOG.debug { "ExternalWorkspace initialization. Updating content roots" }
            updateContentRootsBlocking()
          }
        }
      } else {
        // ensureBridgeModuleAndContentRoot is suspending, so it runs in the service scope instead
        // of a write action.
        myServiceScope.launch {
          ensureBridgeModuleAndContentRoot()
        }
      }
    }
    myProject.messageBus.syncPublisher(ExternalWorkspaceListener.TOPIC).initialized(this, projectPathOrNull?.toFile())
    CidrWorkspaceManager.getInstance(myProject).markInitialized(this)
    return true
  }

  override fun unload(projectClosing: Boolean): Boolean {
    if (!super.unload(projectClosing)) return false
    // Drops the cached last module list so no later collector receives data from before the
    // unload. If super refuses to unload, the cache stays as it is.
    myReloadsFlow.resetReplayCache()
    return true
  }

  open fun scheduleReload() {
    // Does not reload directly: it marks the canonical project path dirty, and the external
    // projects watcher then drives a reimport.
    val path = ExternalSystemApiUtil.toCanonicalPath(projectPathOrNull.toString())
    ExternalProjectsManager.getInstance(project).externalProjectsWatcher.markDirty(path)
  }

  @RequiresEdt
  fun selectProjectDir(newProjectDir: Path) {
    // Links first. An uninitialized workspace that ends up linked initializes only after the
    // project has opened. An initialized one just schedules a reload.
    linkWithProject(newProjectDir, true)
    if (!isInitialized) {
      if (isLinked) {
        StartupManager.getInstance(myProject).runAfterOpened( { initialize(newProjectDir) })
      }
    }
    else {
      scheduleReload()
    }
  }

  fun update(modules: Collection<Pair<ModuleData, ExternalModule>>) {
    // The disposed check skips only the listener notification. The emit below always runs.
    runReadAction {
      if (myProject.isDisposed) return@runReadAction
      myProject.messageBus.syncPublisher(ExternalWorkspaceListener.TOPIC).updateScheduled(this)
    }
    myReloadsFlow.tryEmit(modules)
  }

  private suspend fun doUpdate(modules: Collection<Pair<ModuleData, ExternalModule>>) {
    // Untrusted projects, and projects where this workspace should not load, return before
    // anything is marked as loading.
    if (!shouldLoadWorkspaceForProject()) return
    if (!TrustedProjects.isProjectTrusted(project)) return
    // The edtWriteAction and readAction calls below would wait on the write lock the caller
    // already holds, so this fails fast instead.
    if (application.isWriteAccessAllowed) {
      throw AssertionError("Project generation should not be initiated from writeAction. Will cause a deadlock.")
    }
    // markLoading is paired with markLoaded in the finally block. The workspace is marked loaded
    // again even if the update throws or collectLatest cancels it.
    val cidrWorkspaceManager = CidrWorkspaceManager.getInstanceAsync(project)
    cidrWorkspaceManager.markLoading(this)
    // All open documents are flushed to disk before the model is rebuilt.
    edtWriteAction {
      FileDocumentManager.getInstance().saveAllDocuments()
    }
    readAction {
      myProject.messageBus.syncPublisher(ExternalWorkspaceListener.TOPIC).updateStarted(this)
    }
    try {
      updateExcludeDirs()

      // Builds the model from the module pairs and the project path. Environment problems surface
      // here as exceptions.
      val ocModel = ocModelUpdater.updateOCModel(modules, projectPath)

      // On the legacy path, the commit and the content-root update share one EDT write action, so
      // both changes are applied together.
      if (isOCResolveConfigurationEntityEnabled()) {
        ensureBridgeModuleAndContentRoot()
        ocModel.commitAndContribute()
      } else {
        edtWriteAction {
          ocModel.commit()
          updateContentRootsBlocking()
        }
      }
      // Exclude roots are recomputed after the commit as well, against the roots as they stand at
      // that point.
      updateExcludeDirs()
    }
    finally {
      // The finally block always notifies listeners that the update finished, whatever the
      // outcome.
      readAction {
        myProject.messageBus.syncPublisher(ExternalWorkspaceListener.TOPIC).updateFinished(this)
        cidrWorkspaceManager.markLoaded(this)
      }
    }
  }

  /**
   * Exclude paths are collected under a read lock from the current content root and turned into
   * virtual file URLs. They are then registered under the external exclude entity source.
   */
  private suspend fun updateExcludeDirs() {
    val virtualFileUrlManager = WorkspaceModel.getInstance(myProject).getVirtualFileUrlManager()
    val excludeUrls = readAction {
      collectExcludeRoots(myContentRoot).map {
        virtualFileUrlManager.getOrCreateFromUrl(VfsUtilCore.pathToUrl(it.path))
      }
    }
    addOCExcludeRoots(myProject, excludeUrls, CLionExternalExcludeEntitySource)
  }

  /**
   * Combines this client's OC configurations with the content root and the project path.
   */
  override fun collectRootsInfo(contentRoot: File?): OCRootsSynchronizer.RootsInfo {
    val configurations = OCWorkspace.getInstance(myProject).getConfigurations(clientKey)
    return createRootsInfo(configurations, collectRoots(contentRoot))
  }

  /**
   * Null entries are skipped. For example, when both are null the result is an empty list, and the
   * content root always comes first.
   */
  private fun collectRoots(contentRoot: File?): List<File> {
    return listOfNotNull(
      contentRoot,
      projectPathOrNull?.toFile()
    )
  }

  /**
   * Only the base state is saved; loadState reads back the same element.
   */
  override fun getState(): Element? {
    return baseState.createElement()
  }

  override fun noStateLoaded() {
    super.noStateLoaded()
  }

  override fun loadState(element: Element) {
    loadBaseState(State.loadStateElement(element))
  }

  /**
   * Subclasses can turn off the start event and all user-visible reporting. Debug logging does not
   * depend on this.
   */
  protected open fun shouldReportMessages(): Boolean {
    return true
  }

  /**
   * Returns null when reporting or the tool-window registry flag is off; a null id later makes
   * tool-window reporting do nothing.
   */
  private fun reportStartEvent(): UUID? {
    if (!shouldReportMessages()) return null
    if (!Registry.get("compiler.info.show.tab").asBoolean()) return null
    // The random id serves both as the build id and as the parent id of every later event for this
    // run.
    val taskId = UUID.randomUUID()
    val descriptor = DefaultBuildDescriptor(taskId, CLionExternalSystemBundle.message("collect.compiler.info.task.display.name"),
                                            projectPath.toString(), System.currentTimeMillis())
    val startEvent: StartBuildEvent = StartBuildEvent.builder(CLionExternalSystemBundle.message("collect.compiler.info.task.display.name"),
                                                        descriptor).build()
    myProject.service<CompilerInfoViewManager>().onEvent(
      taskId,
      startEvent,
    )
    return taskId
  }

  private fun reportMessages(messages: MultiMap<String, Message>, startEventId: UUID?, isCancelled: Boolean) {
    // Logging runs before the shouldReportMessages check, so messages reach the debug log even
    // when reporting is turned off.
    if (LOG.isDebugEnabled) {
      if (isCancelled) LOG.debug(CidrWorkspaceBundle.message("collect.compiler.info.cancelled.message"))
      messages.values().forEach { message ->
        val prefix = when (message.type) {
          Message.Type.ERROR -> "Error: "
          Message.Type.WARNING -> "Warning: "
        }
        LOG.debug(prefix + message.text)
      }
    }
    if (!shouldReportMessages()) return
    // This is the same registry flag as in reportStartEvent. If it is off, the messages become a
    // notification; if it is on, they go to the tool window.
    if (!Registry.get("compiler.info.show.tab").asBoolean()) {
      reportMessagesAsNotification(messages, isCancelled)
    }
    else {
      reportMessagesInToolWindow(messages, startEventId, isCancelled)
    }
  }

  private fun reportMessagesAsNotification(messages: MultiMap<String, Message>, isCancelled: Boolean) {
    CompilerInfoNotificationBuilder(messages, isCancelled).notify(project)
  }

  private fun reportMessagesInToolWindow(
    messages: MultiMap<String, Message>,
    startEventId: UUID?,
    isCancelled: Boolean,
  ) {
    if (startEventId == null) return
    // Lazy sequence that is evaluated by forEach below. Configurations with empty lists are
    // filtered out because reportConfigInToolWindow asserts it has at least one message.
    val configEvents = messages.entrySet()
      .asSequence()
      .filter { it.value.isNotEmpty() }
      .flatMap { reportConfigInToolWindow(it.key, it.value as List<Message>, startEventId) }
    // An empty message map counts as success. Cancellation takes precedence over both the success
    // and the failure result.
    val isSuccess = messages.values().none { it.type == Message.Type.ERROR }
    val finishMessage = when {
      isCancelled -> CidrWorkspaceBundle.message("collect.compiler.info.cancelled.message")
      isSuccess -> CLionExternalSystemBundle.message("collect.compiler.info.task.finish.successful.message")
      else -> CidrWorkspaceBundle.message("collect.compiler.info.error.message")
    }
    val eventResult: EventResult = when {
      isCancelled -> SkippedResultImpl()
      isSuccess -> SuccessResultImpl()
      else -> FailureResultImpl(CidrWorkspaceBundle.message("collect.compiler.info.error.message"), null)
    }
    val finishEvent = FinishBuildEvent.builder(startEventId, finishMessage, eventResult)
      .withParentId(null)
      .withTime(System.currentTimeMillis())
      .build()
    val viewManager = myProject.service<CompilerInfoViewManager>()
    // The per-configuration events are sent before the finish event, all under the same start id.
    configEvents.forEach { viewManager.onEvent(startEventId, it) }
    viewManager.onEvent(startEventId, finishEvent)
    // The tool window is activated only when there were messages and a UI exists. Passing the
    // project's disposed condition drops the activation if the project closes first.
    if (!messages.isEmpty && !ApplicationManager.getApplication().isHeadlessEnvironment) {
      ApplicationManager.getApplication().invokeLater(
        { BuildContentManager.getInstance(myProject)
          .getOrCreateToolWindow().activate(null, false) },
        myProject.disposed
      )
    }
  }

  private fun reportConfigInToolWindow(
    @NlsSafe configName: String,
    messages: List<Message>,
    parentId: Any?,
  ): List<BuildEvent> {
    // Errors come before warnings whatever the input order. For example, [W1, E1, W2] gives E1,
    // W1, W2.
    val errors = messages.filter { it.type == Message.Type.ERROR }
    val warnings = messages.filter { it.type == Message.Type.WARNING }
    LOG.assertTrue(errors.isNotEmpty() || warnings.isNotEmpty())
    return errors.plus(warnings).map { message ->
      val isError = message.type == Message.Type.ERROR
      val eventMessage = if (isError)
        CidrWorkspaceBundle.message("collect.compiler.info.error.message")
      else
        CidrWorkspaceBundle.message("collect.compiler.info.warning.message")
      // Continuation lines are indented with a tab, so "a\nb" becomes "a\n\tb".
      val details = message.text.let { StringUtil.replace(it, "\n", "\n\t") }
      val messageKind = if (isError) MessageEvent.Kind.ERROR else MessageEvent.Kind.WARNING
      // Grouping by configuration name collects each configuration's messages under one heading.
      MessageEvent.builder(eventMessage, messageKind)
        .withParentId(parentId)
        .withDescription(details)
        .withGroup(configName)
        .build()
    }
  }
}
