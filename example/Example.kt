// The start: does the IDE host's part, and the build-system plug-in's, around the external system
// support. Each FILE of compile commands becomes one module; the workspace then loads them all.
package example

import com.intellij.ide.trustedProjects.TrustedProjects
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.jetbrains.cidr.cpp.external.system.model.ExternalModule
import com.jetbrains.cidr.cpp.external.system.model.impl.ExternalModuleBuilder
import com.jetbrains.cidr.cpp.external.system.project.attachExternalModule
import com.jetbrains.cidr.cpp.external.system.project.command.CPPCommandDataContext
import com.jetbrains.cidr.cpp.external.system.project.command.CPPCommandObject
import com.jetbrains.cidr.cpp.external.system.project.command.CPPCompilationCommandConverter
import com.jetbrains.cidr.cpp.external.system.project.command.CantFindCompilerExecutable
import com.jetbrains.cidr.cpp.external.system.project.command.FileDoesNotExist
import com.jetbrains.cidr.cpp.external.system.project.command.IncorrectFile
import com.jetbrains.cidr.cpp.external.system.project.command.NoCommand
import com.jetbrains.cidr.cpp.external.system.project.command.expandInString
import com.jetbrains.cidr.cpp.external.system.ui.CompilerInfoViewManager
import com.jetbrains.cidr.cpp.external.system.workspace.ExternalWorkspace
import com.jetbrains.cidr.cpp.external.system.workspace.ExternalWorkspaceListener
import com.jetbrains.cidr.cpp.external.system.workspace.model.CLionExternalExcludeEntitySource
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.project.OCResolveConfigurationToolchainProvider
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches.Format.RAW
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.project.workspace.CidrWorkspaceManager
import com.jetbrains.cidr.toolchains.EnvironmentProblems
import org.jdom.output.XMLOutputter
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The one id shared by the ProjectData, the attached module and the workspace.
 */
private val SYSTEM = ProjectSystemId("EXAMPLE")
private const val TOOLCHAIN = "Default"

/** The build-system plug-in's workspace: a configuration's toolchain is the local one of its name. */
private class ExampleWorkspace(project: Project) : ExternalWorkspace(project, SYSTEM) {
  /**
   * Only the name matters: null becomes TOOLCHAIN, and the other parameters are not used.
   */
  override fun createEnvironment(project: Project?, toolchainNameOrNullForDefault: String?, problems: EnvironmentProblems,
                                 checkIfFunctional: Boolean, onMissingToolchain: Runnable?) = CPPEnvironment(toolchainNameOrNullForDefault ?: TOOLCHAIN)
}

fun main(args: Array<String>) {
  require(args.isNotEmpty()) { "Usage: FILE... (files of compile commands, one a line, run in the file's directory)" }
  // Made absolute and normalized first, so a bare name such as cmds.txt still has a parent (the
  // current directory) instead of null.
  val directories = args.map { Path.of(it).toAbsolutePath().normalize().parent }
  // The project, and later the workspace's project directory, use the first file's directory; the
  // other files only add modules.
  val project = Project(directories.first())
  // Trust comes before the update; ExternalWorkspaceTest shows that on an untrusted project update
  // stops after updateScheduled.
  TrustedProjects.setProjectTrusted(project, true)
  val finished = CountDownLatch(1)
  // Subscribed before any update starts, so the updateFinished that releases the latch cannot be
  // missed.
  project.messageBus.connect().subscribe(ExternalWorkspaceListener.TOPIC, object : ExternalWorkspaceListener {
    override fun updateFinished(workspace: ExternalWorkspace) = finished.countDown()
  })
  // Every module is imported before the workspace exists, so the single findExternalModules call
  // below sees all of them.
  args.zip(directories).forEach { (file, directory) -> importModule(project, Path.of(file), directory) }

  val workspace = ExampleWorkspace(project).also { Disposer.register(project, it) }
  workspace.selectProjectDir(directories.first())
  workspace.update(ExternalWorkspace.findExternalModules(project))
  // check throws IllegalStateException if no updateFinished arrives within five minutes.
  check(finished.await(5, TimeUnit.MINUTES)) { "The update did not finish" }
  // The workspace is marked loaded right after the listeners hear updateFinished.
  val manager = CidrWorkspaceManager.getInstance(project)
  // Polls every 10 ms, at most 500 times, while the state is LOADING; a state still LOADING after
  // that is printed as it is.
  for (attempt in 1..500) if (manager.states[workspace] == CidrWorkspaceManager.State.LOADING) Thread.sleep(10) else break

  val provider = project.getExtensions(OCResolveConfigurationToolchainProvider::class.java).single()
  for (configuration in OCWorkspace.getInstance(project).getConfigurations(workspace.clientKey)) {
    println("Configuration ${configuration.uniqueId} (${configuration.name}), toolchain ${provider.getAssociatedToolchainNameInfo(configuration)?.toolchainName}")
    for ((language, compiler) in configuration.languageSettings) {
      println("  ${language.displayName}: ${compiler.compilerKind} ${compiler.compilerExecutable} ${compiler.switches?.getList(RAW)}")
    }
    for ((url, source) in configuration.sources) println("  $url ${source.switches?.getList(RAW)}")
  }
  println("Workspace: ${manager.states[workspace]}")
  println("Exclude roots: ${WorkspaceModel.getInstance(project).excludeRoots[CLionExternalExcludeEntitySource].orEmpty().map { it.url }}")
  for (notification in Notifications.getInstance(project)) {
    println("Notification: ${notification.title}: ${notification.content}")
    // The actions run before the open editors are printed; in ExternalWorkspaceTest such an action
    // opens an editor holding the compiler messages.
    notification.actions.forEach { it.actionPerformed(AnActionEvent(project), notification) }
  }
  FileEditorManager.getInstance(project).openFiles.forEach { println("${it.name}:\n${it.content}") }
  // ExternalWorkspaceTest sees compiler messages here when the system property
  // compiler.info.show.tab is true.
  for (event in project.service<CompilerInfoViewManager>().events) {
    println("Build view: ${event.javaClass.simpleName} ${event.message} ${event.description.orEmpty()}")
  }
  println("State: ${XMLOutputter().outputString(workspace.getState())}")
  project.dispose()
}

/** Converts each usable line of the file and attaches the result as a module named after the directory. */
private fun importModule(project: Project, commandFile: Path, directory: Path) {
  // Each compiler falls back to its bare name when it is not found; any macro other than the three
  // fixed ones is read as a JVM system property.
  val context = CPPCommandDataContext(findExecutable("cc", directory)?.path ?: "cc", findExecutable("c++", directory)?.path ?: "c++",
                                      directory.toString()) { System.getProperty(it) }
  val converter = CPPCompilationCommandConverter(CPPEnvironment(TOOLCHAIN), project)
  val module = ExternalModuleBuilder()
  for (line in Files.readAllLines(commandFile).filter { it.isNotBlank() }) {
    // expandInString returns null only for a null string, so the !! holds; a line that parse
    // rejects is skipped after its reason is printed.
    val command = parse(context.expandInString(line.trim())!!, directory) ?: continue
    try {
      // Each accepted line adds one resolve configuration; the builder test shows that one whose
      // id is already present is not added.
      module.withResolveConfiguration(converter.convert(command))
    }
    catch (e: CPPCompilationCommandConverter.UnresolvedCompilerException) {
      // Only an unrecognised compiler is caught, as with /bin/echo in CommandTest; any other
      // exception ends main.
      println("Rejected: ${e.message}")
    }
  }
  // The project node is named after the directory's last element.
  val projectNode = DataNode(ProjectKeys.PROJECT, ProjectData(SYSTEM, directory.fileName.toString(), directory.toString()), null)
  // Hangs the built module, under a module node rooted at the directory, below the project node;
  // importData then applies the whole tree to the project.
  attachExternalModule(project, SYSTEM, directory, projectNode, DataNode(ExternalModule.OC_MODULE_KEY, module(), null))
  ProjectDataManager.getInstance().importData(projectNode, project)
}

/** The command of one line (`compiler args... -c source`), or null after saying why it cannot be used. */
private fun parse(command: String, directory: Path): CPPCommandObject? {
  // A plain whitespace split: the caller trims, so words[0] is the compiler, but a quoted argument
  // containing spaces becomes several words.
  val words = command.split(Regex("\\s+"))
  val compiler = findExecutable(words[0], directory)
  // The source is the word after the first -c, e.g. src/a.cpp in g++ -O2 -c src/a.cpp -o a.o; a
  // trailing -c, or no -c, gives null.
  val source = words.indexOf("-c").takeIf { it >= 0 }?.let { words.getOrNull(it + 1) }
  val sourceFile = source?.let { directory.resolve(it).normalize() }
  // The first failing check names the failure; NoCommand comes only from a null source and names
  // the last word.
  val failure = when {
    compiler == null -> CantFindCompilerExecutable(words[0], command)
    source == null || sourceFile == null -> NoCommand(words.last(), directory.toString(), command)
    !Files.exists(sourceFile) -> FileDoesNotExist(sourceFile)
    // A directory given after -c fails here. Passing every check gives a command whose arguments
    // are all the words after the compiler, -c and the source included.
    !Files.isRegularFile(sourceFile) -> IncorrectFile(source, command)
    else -> return CPPCommandObject(compiler, words.drop(1), directory.toFile(), sourceFile.toFile(), source)
  }
  println("Rejected: ${failure.message}")
  return null
}

/** The executable a command names: a path from the directory, or a name found on PATH. */
private fun findExecutable(name: String, directory: Path): File? {
  // A name with a separator resolves against the directory, and an absolute one stays absolute.
  // Otherwise each PATH entry is tried in order; an unset PATH leaves one empty entry, which means
  // the name relative to the JVM's working directory.
  val candidates = if (File.separatorChar in name || '/' in name) listOf(directory.resolve(name))
                   else System.getenv("PATH").orEmpty().split(File.pathSeparator).map { Path.of(it, name) }
  // The first candidate that is an executable regular file wins; the result is null when there is
  // none.
  return candidates.map { it.toFile() }.firstOrNull { it.isFile && it.canExecute() }
}
