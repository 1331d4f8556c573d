/*
 * Runs the external workspace end to end in a temp directory. Modules built from converted compile
 * commands are attached and imported as project data, then ExternalWorkspace.update loads them
 * into the OC workspace. Recorder listens on ExternalWorkspaceListener, logs each callback and
 * releases a semaphore on updateFinished. update waits on that semaphore, then polls
 * CidrWorkspaceManager until the state is LOADED. The tests cover module attachment and reuse,
 * trust gating and callback order, toolchain association, exclude roots, compiler messages as
 * notifications or build-view events, saving and restoring state, and entity-source metadata.
 */
package com.jetbrains.cidr.cpp.external.system.workspace

import com.intellij.build.events.FinishBuildEvent
import com.intellij.build.events.MessageEvent
import com.intellij.build.events.StartBuildEvent
import com.intellij.build.events.impl.FailureResultImpl
import com.intellij.build.events.impl.SuccessResultImpl
import com.intellij.ide.trustedProjects.TrustedProjects
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.externalSystem.ExternalSystemModulePropertyManager
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager
import com.intellij.openapi.externalSystem.service.project.manage.ExternalProjectsManager
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.ModuleTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.jetbrains.cidr.cpp.external.system.model.ExternalModule
import com.jetbrains.cidr.cpp.external.system.model.impl.ExternalModuleBuilder
import com.jetbrains.cidr.cpp.external.system.model.impl.ExternalResolveConfigurationBuilder
import com.jetbrains.cidr.cpp.external.system.project.attachExternalModule
import com.jetbrains.cidr.cpp.external.system.project.command.CPPCommandObject
import com.jetbrains.cidr.cpp.external.system.project.command.CPPCompilationCommandConverter
import com.jetbrains.cidr.cpp.external.system.ui.CompilerInfoViewManager
import com.jetbrains.cidr.cpp.external.system.workspace.model.CLionExternalExcludeEntitySource
import com.jetbrains.cidr.cpp.external.system.workspace.model.impl.MetadataStorageImpl
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.project.OCResolveConfigurationToolchainProvider
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches.Format.RAW
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind
import com.jetbrains.cidr.project.CidrModuleTypeProvider
import com.jetbrains.cidr.project.workspace.CidrWorkspaceManager
import com.jetbrains.cidr.project.workspace.OCRootsSynchronizer
import com.jetbrains.cidr.toolchains.EnvironmentProblems
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * The id given to the project data, the attached modules and the workspace; configurations are
 * later read back from OCWorkspace under SYSTEM.id.
 */
private val SYSTEM = ProjectSystemId("TEST")

/** The caller's part: each configuration's toolchain is a local one of that name. */
private class TestWorkspace(project: Project, private val entityEnabled: Boolean = false) : ExternalWorkspace(project, SYSTEM) {
  // A null name falls back to "Default", the toolchain that updatedProject imports with.
  override fun createEnvironment(project: Project?, toolchainNameOrNullForDefault: String?, problems: EnvironmentProblems,
                                 checkIfFunctional: Boolean, onMissingToolchain: Runnable?) = CPPEnvironment(toolchainNameOrNullForDefault ?: "Default")

  // Set by the parameterized update test, so both values go through the same assertions.
  override fun isOCResolveConfigurationEntityEnabled() = entityEnabled
}

private class Recorder : ExternalWorkspaceListener {
  /**
   * CopyOnWriteArrayList, so the test thread can read the calls while callbacks append to them.
   */
  val calls = CopyOnWriteArrayList<String>()
  /**
   * Starts with no permits. Each updateFinished adds one and each update call takes one, so every
   * call waits for a finish of its own.
   */
  val finished = Semaphore(0)

  override fun initialized(workspace: ExternalWorkspace, projectDir: File?) {
    calls += "initialized"
  }

  override fun updateScheduled(workspace: ExternalWorkspace) {
    calls += "updateScheduled"
  }

  override fun updateStarted(workspace: ExternalWorkspace) {
    calls += "updateStarted"
  }

  override fun updateFinished(workspace: ExternalWorkspace) {
    calls += "updateFinished"
    finished.release()
  }
}

class ExternalWorkspaceTest {
  @TempDir
  lateinit var dir: Path
  /**
   * Fresh for each test, since JUnit creates a new instance of the class per test method.
   */
  private val recorder = Recorder()

  /**
   * Subscribed as soon as the project exists, so even the initialized callback is recorded.
   */
  private fun openProject() = Project(dir).also { it.messageBus.connect().subscribe(ExternalWorkspaceListener.TOPIC, recorder) }

  /** Converts `compiler -c source` for each source, written into the module's directory, into one configuration of one module. */
  private fun importModule(project: Project, name: String, toolchain: String, compiler: String, sources: Map<String, String>) {
    // Each module lives in a subdirectory named after it, which is created if it does not exist.
    val moduleDir = Files.createDirectories(dir.resolve(name))
    val converter = CPPCompilationCommandConverter(CPPEnvironment(toolchain), project)
    // All sources share this one configuration, whose id and name are both the module name.
    val configuration = ExternalResolveConfigurationBuilder(name, name, moduleDir.toFile()).withToolchainName(toolchain)
    for ((source, text) in sources) {
      Files.writeString(moduleDir.resolve(source), text)
      // Each source is converted alone with the arguments -c source. Only its language and file
      // configurations are copied; the converted configuration's own id and name are dropped.
      val converted = converter.convert(CPPCommandObject(File(compiler), listOf("-c", source), moduleDir.toFile(), moduleDir.resolve(source).toFile(), source))
      converted.languageConfigurations.forEach { configuration.withLanguageConfiguration(it) }
      converted.fileConfigurations.forEach { configuration.withFileConfiguration(it) }
    }
    // The project node's path is the module directory, which attachExternalModule also uses as the
    // module's content root.
    val projectNode = DataNode(ProjectKeys.PROJECT, ProjectData(SYSTEM, name, moduleDir.toString()), null)
    val moduleNode = DataNode(ExternalModule.OC_MODULE_KEY, ExternalModuleBuilder().withResolveConfiguration(configuration())(), null)
    attachExternalModule(project, SYSTEM, moduleDir, projectNode, moduleNode)
    ProjectDataManager.getInstance().importData(projectNode, project)
  }

  private fun update(project: Project, workspace: ExternalWorkspace) {
    workspace.update(ExternalWorkspace.findExternalModules(project))
    // Fails the test if no updateFinished arrives within 60 seconds.
    assertTrue(recorder.finished.tryAcquire(60, TimeUnit.SECONDS))
    // The workspace is marked loaded right after the listeners hear updateFinished.
    repeat(500) { if (CidrWorkspaceManager.getInstance(project).states[workspace] == CidrWorkspaceManager.State.LOADED) return else Thread.sleep(10) }
  }

  /** A trusted project whose one module holds these sources, after one update. */
  private fun updatedProject(name: String, vararg sources: Pair<String, String>, compiler: String = "g++"): Project {
    val project = openProject()
    // Trusted before the import and the update, so the update runs instead of only being
    // scheduled.
    TrustedProjects.setProjectTrusted(project, true)
    importModule(project, name, "Default", compiler, sources.toMap())
    val workspace = TestWorkspace(project)
    // The project directory is the temp root, the parent of the module's directory.
    workspace.selectProjectDir(dir)
    update(project, workspace)
    return project
  }

  @Test
  fun `a module node is attached, reusing the single module of a reusable type`() {
    // Attaches an empty module at dir and checks that exactly one module node appears, with dir as
    // its only content root and the given OC node as its child.
    fun attach(project: Project): DataNode<ModuleData> {
      val projectNode = DataNode(ProjectKeys.PROJECT, ProjectData(SYSTEM, "p", dir.toString()), null)
      val externalNode = DataNode(ExternalModule.OC_MODULE_KEY, ExternalModuleBuilder()(), null)
      attachExternalModule(project, SYSTEM, dir, projectNode, externalNode)
      val moduleNode = ExternalSystemApiUtil.findAll(projectNode, ProjectKeys.MODULE).single()
      assertEquals(dir.toString(), ExternalSystemApiUtil.findAll(moduleNode, ProjectKeys.CONTENT_ROOT).single().data.rootPath)
      assertSame(externalNode, ExternalSystemApiUtil.findAll(moduleNode, ExternalModule.OC_MODULE_KEY).single())
      return moduleNode
    }

    // With no existing module, the node takes the directory's name as its id.
    assertEquals(dir.fileName.toString(), attach(Project(dir)).data.id)
    val reused = Project(dir)
    // A lone module of the default type is reused: the node takes its name, app, and the module
    // becomes linked to SYSTEM.
    val module = ModuleManager.getInstance(reused).newModule("app", ModuleTypeManager.getInstance().defaultModuleType.id)
    assertEquals("app", attach(reused).data.id)
    assertEquals(SYSTEM.id, ExternalSystemModulePropertyManager.getInstance(module).getExternalSystemId())
    val other = Project(dir)
    // Here the only module has the CIDR module type and is already linked to OTHER. It is not
    // reused: the node gets the directory name, and lib stays linked to OTHER.
    val linked = ModuleManager.getInstance(other).newModule("lib", CidrModuleTypeProvider.moduleType.id)
    val otherSystem = ProjectSystemId("OTHER")
    ExternalSystemModulePropertyManager.getInstance(linked).setExternalOptions(otherSystem, ModuleData("lib", otherSystem, "", "lib", "", ""), null)
    assertEquals(dir.fileName.toString(), attach(other).data.id)
    assertEquals(otherSystem.id, ExternalSystemModulePropertyManager.getInstance(linked).getExternalSystemId())
  }

  @ParameterizedTest
  @ValueSource(booleans = [false, true])
  fun `update loads every module into the OC workspace of a trusted project`(entityEnabled: Boolean) {
    val project = openProject()
    // .cache exists before the update and later shows up as the only exclude root.
    Files.createDirectories(dir.resolve(".cache"))
    // The two modules use different toolchains, first and second, so the provider check below can
    // tell them apart.
    importModule(project, "one", "first", "g++", mapOf("a.cpp" to "int a;"))
    importModule(project, "two", "second", "g++", mapOf("b.cpp" to "int b;"))
    val workspace = TestWorkspace(project, entityEnabled)
    workspace.selectProjectDir(dir)
    val modules = ExternalWorkspace.findExternalModules(project)
    // findExternalModules yields the modules in the order one, two.
    assertEquals(listOf("one", "two"), modules.map { it.first.id })
    workspace.update(modules)
    // On an untrusted project the update is only scheduled: after 1.5 s the recorder holds
    // initialized and updateScheduled, nothing more.
    Thread.sleep(1500)
    assertEquals(listOf("initialized", "updateScheduled"), recorder.calls)
    TrustedProjects.setProjectTrusted(project, true)

    // This update schedules again, which is why updateScheduled appears twice before
    // updateStarted.
    update(project, workspace)

    assertEquals(listOf("initialized", "updateScheduled", "updateScheduled", "updateStarted", "updateFinished"), recorder.calls)
    val configurations = OCWorkspace.getInstance(project).getConfigurations(SYSTEM.id)
    assertEquals(listOf("one: one", "two: two"), configurations.map { it.uniqueId })
    val compiler = configurations[0].languageSettings.getValue(CLanguageKind.CPP)
    assertEquals(GCCCompilerKind, compiler.compilerKind)
    // The compiler stays the File g++ exactly as written.
    assertEquals(File("g++"), compiler.compilerExecutable)
    assertEquals(emptyList<String>(), compiler.switches!!.getList(RAW))
    // Sources are keyed by file URL; of the arguments -c a.cpp, only a.cpp remains as a switch.
    assertEquals(listOf("a.cpp"), configurations[0].sources.getValue(VfsUtil.fileToUrl(dir.resolve("one/a.cpp").toFile())).switches!!.getList(RAW))
    val provider = project.getExtensions(OCResolveConfigurationToolchainProvider::class.java).single()
    // Each configuration maps to the toolchain its module was converted with.
    assertEquals(listOf("first", "second"), configurations.map { provider.getAssociatedToolchainNameInfo(it)?.toolchainName })
    // A new configuration with the same id and name, which the workspace did not load, gets no
    // toolchain info.
    assertNull(provider.getAssociatedToolchainNameInfo(OCResolveConfiguration(project, "one", "one", null)))
    assertEquals(CidrWorkspaceManager.State.LOADED, CidrWorkspaceManager.getInstance(project).states[workspace])
    assertEquals(listOf(VirtualFileUrl(VfsUtil.fileToUrl(dir.resolve(".cache").toFile()))),
                 WorkspaceModel.getInstance(project).excludeRoots[CLionExternalExcludeEntitySource])
    // The project directory is the first content root.
    assertEquals(dir.toFile(), workspace.contentRoots.first())
  }

  @Test
  fun `compiler messages are reported as a notification`() {
    // An #error source and a #warning source in one module yield a single ERROR notification. Its
    // only action opens an editor that holds both messages.
    val failed = updatedProject("failed", "e.cpp" to "#error broken", "w.cpp" to "#warning careful")
    val notification = Notifications.getInstance(failed).single()
    assertEquals(NotificationType.ERROR, notification.type)
    notification.actions.single().actionPerformed(AnActionEvent(failed), notification)
    val text = FileEditorManager.getInstance(failed).openFiles.single().content.toString()
    assertTrue("broken" in text && "careful" in text, text)

    // A compiler path that does not exist also yields an ERROR notification.
    val missing = updatedProject("missing", "a.cpp" to "int a;", compiler = "/missing/g++")
    assertEquals(NotificationType.ERROR, Notifications.getInstance(missing).single().type)
    // Warnings alone give a WARNING notification.
    assertEquals(NotificationType.WARNING, Notifications.getInstance(updatedProject("warned", "w.cpp" to "#warning careful")).single().type)
    // A clean compile gives no notification at all.
    assertTrue(Notifications.getInstance(updatedProject("clean", "a.cpp" to "int a;")).isEmpty())
  }

  @Test
  fun `with the compiler info tab on, messages go to the build view`() {
    // Cleared in finally, so the other tests keep reporting through notifications.
    System.setProperty("compiler.info.show.tab", "true")
    try {
      val events = updatedProject("failed", "w.cpp" to "#warning careful", "e.cpp" to "#error broken").service<CompilerInfoViewManager>().events
      assertTrue(events.first() is StartBuildEvent)
      // The ERROR event comes before the WARNING one, even though w.cpp is listed first.
      assertEquals(listOf(MessageEvent.Kind.ERROR, MessageEvent.Kind.WARNING), events.filterIsInstance<MessageEvent>().map { it.kind })
      // Any error makes the finish event a failure; warnings alone give success below.
      assertTrue((events.last() as FinishBuildEvent).result is FailureResultImpl)
      val warned = updatedProject("warned", "w.cpp" to "#warning careful").service<CompilerInfoViewManager>().events
      assertTrue((warned.last() as FinishBuildEvent).result is SuccessResultImpl)
    }
    finally {
      System.clearProperty("compiler.info.show.tab")
    }
  }

  @Test
  fun `the workspace initializes once, reloads, keeps its directory in its state and unloads`() {
    val project = openProject()
    // Registered with the project, so project.dispose at the end disposes it, which the last
    // assertion checks.
    val workspace = TestWorkspace(project).also { Disposer.register(project, it) }
    workspace.selectProjectDir(dir)
    // selectProjectDir initializes the workspace and sets the roots synchronizer's legacy storage
    // id to "External".
    assertTrue(workspace.isInitialized)
    assertEquals("External", OCRootsSynchronizer.getInstance(project).legacyClasspathStorageId)
    // A second call with the same directory does not fire initialized again.
    workspace.selectProjectDir(dir)
    assertEquals(listOf("initialized"), recorder.calls)
    // The directory, in canonical form, is marked dirty in the external projects watcher.
    assertEquals(setOf(ExternalSystemApiUtil.toCanonicalPath(dir.toString())),
                 ExternalProjectsManager.getInstance(project).externalProjectsWatcher.dirtyPaths)

    val restored = TestWorkspace(project).also { Disposer.register(project, it) }
    // The saved XML state carries the project directory over to a fresh workspace.
    restored.loadState(workspace.getState()!!)
    assertEquals(dir, restored.projectPathOrNull)
    // Right after projectOpened returns, the restored workspace is already LOADED, with no update
    // call.
    restored.projectOpened()
    assertEquals(CidrWorkspaceManager.State.LOADED, CidrWorkspaceManager.getInstance(project).states[restored])
    project.dispose()
    // Disposing the project uninitializes both workspaces.
    assertFalse(workspace.isInitialized || restored.isInitialized)
  }

  @Test
  fun `the host finds the exclude entity source's metadata and hashes`() {
    val name = CLionExternalExcludeEntitySource::class.java.name
    // The metadata storage resolves the exclude entity source by its class name.
    assertEquals(name, MetadataStorageImpl.getMetadataByTypeFqn(name).fqName)
    // Compares with fixed expected hashes for the exclude entity source and for the EntitySource
    // base type.
    assertEquals(-1919968460, MetadataStorageImpl.getMetadataHashByTypeFqn(name))
    assertEquals(-886962600, MetadataStorageImpl.getMetadataHashByTypeFqn(EntitySource::class.java.name))
  }
}
