/*
 * Builds the C/C++ language model for one client key from external module configurations,
 * resolving compilers and collecting compiler info along the way. updateOCModel takes a modifiable
 * model inside a read action and ties it to this updater's disposal. It then adds one
 * configuration per resolved configuration, with its language settings and source files, and
 * schedules a compiler info job for each. After every job finishes, it pre-commits the model and
 * returns it without committing it. On any failure, both the session and the model are disposed.
 * Subclasses supply the toolchain environment and may override the reporting hooks, which run on
 * success and on failure.
 */
package com.jetbrains.cidr.cpp.external.system.workspace

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.coroutineToIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.util.containers.MultiMap
import com.jetbrains.cidr.cpp.external.system.CLionExternalSystemBundle
import com.jetbrains.cidr.cpp.external.system.model.ExternalModule
import com.jetbrains.cidr.cpp.external.system.model.impl.ExternalLanguageConfigurationImpl
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import com.jetbrains.cidr.lang.workspace.OCVariant
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfoCache
import com.jetbrains.cidr.lang.workspace.compiler.UnknownCompilerKind
import java.nio.file.Path
import java.util.UUID

/**
 * Workspace updater for external projects
 */
@Suppress("UnstableApiUsage")
abstract class ExternalOCWorkspaceUpdater(
  val project: Project,
  val clientKey: String,
  parentDisposable: Disposable,
) : Disposable.Default {

  /**
   * Registration ties this updater's lifetime to the parent, so any model registered to it below
   * is disposed along with it unless disposed earlier.
   */
  init {
    Disposer.register(parentDisposable, this)
  }

  abstract fun createEnvironmentForToolchain(toolchainNameOrNullForDefault: String?): CidrToolEnvironment

  suspend fun updateOCModel(modules: Collection<Pair<ModuleData, ExternalModule>>, projectPath: Path): OCWorkspace.ModifiableModel =
    coroutineToIndicator { indicator ->
      val ocWorkspace = OCWorkspace.getInstance(project)
      val ocModel = runReadActionBlocking {
        indicator.checkCanceled()

        ocWorkspace.getModifiableModel(clientKey, true).also {
          Disposer.register(this, it)
        }
      }

      val compilerInfoSession = CompilerInfoCache().createSession(indicator)
      val messages = MultiMap<String, CompilerInfoCache.Message>()
      var cancelled = false
      val startEventId = reportStartEvent()
      try {

        indicator.text = CLionExternalSystemBundle.message("external.project.reload.progress.setup.configurations")

        // Worked example: modules with 3 and 2 resolve configurations give 5 expected jobs,
        // matching the one schedule call per configuration, and text2 then counts from 1 of 5 up
        // to 5 of 5.
        val totalConfigurations = modules.sumOf { (_, cppModule) -> cppModule.resolveConfigurations.size }
        compilerInfoSession.setExpectedJobsCount(totalConfigurations)
        var configIndex = 0
        for ((ideaModule, cppModule) in modules) {
          for (configuration in cppModule.resolveConfigurations) {
            ProgressManager.checkCanceled()

            indicator.text2 = CLionExternalSystemBundle.message("external.project.reload.progress.setup.configurations.iteration", ++configIndex, totalConfigurations)

            // The module id goes into the configuration id only when more than one module is
            // passed; with a single module it is null.
            val configurationId: String = ExternalWorkspace.configurationId(
              configuration.id,
              if (modules.size > 1) ideaModule?.id else null
            )
            val environment = createEnvironmentForToolchain(configuration.toolchainName)
            val config = ocModel.addConfiguration(
              configurationId,
              configuration.configName,
              configuration.variant?.let { OCVariant(it) },
              environment.supportedFileSeparators
            )

            for (configLanguage in configuration.languageConfigurations) {
              ProgressManager.checkCanceled()

              // A known kind stored on the implementation is used as is. Without an executable,
              // the kind stays unknown. Otherwise the session resolves it from the executable's
              // path on the environment's host machine. Other implementations keep their own kind
              // unchanged.
              val compilerKind =
                if (configLanguage is ExternalLanguageConfigurationImpl) {
                  when {
                    configLanguage.compilerKind != null && configLanguage.compilerKind != UnknownCompilerKind ->
                      configLanguage.compilerKind
                    configLanguage.compilerExecutable == null -> UnknownCompilerKind
                    else -> {
                      compilerInfoSession.resolveCompiler(
                        project,
                        environment.hostMachine.getPath(configLanguage.compilerExecutable!!.path),
                        environment
                      )
                    }
                  }
                }
                else {
                  configLanguage.compilerKind
                }

              config.getLanguageCompilerSettings(configLanguage.languageKind).apply {
                setCompiler(compilerKind, configLanguage.compilerExecutable, configuration.buildWorkingDir)
                // Null switches stay null instead of becoming an empty switch list.
                setCompilerSwitches(configLanguage.compilerSwitches?.let {
                  CidrSwitchBuilder().addAllRaw(it).build()
                })
              }
            }

            for (configSourceFile in configuration.fileConfigurations) {
              ProgressManager.checkCanceled()

              config.addSource(
                VfsUtil.fileToUrl(configSourceFile.file),
                configSourceFile.languageKind
              ).setCompilerSwitches(configSourceFile.compilerSwitches?.let {
                CidrSwitchBuilder().addAllRaw(it).build()
              })
            }

            // The job is keyed by the configuration's own id, not by the derived configurationId
            // used in the model.
            compilerInfoSession.schedule(
              configuration.id,
              config,
              environment,
              projectPath.toString()
            )
          }
        }

        indicator.text = CLionExternalSystemBundle.message("external.project.reload.progress.collect.compiler.info")
        indicator.text2 = ""

        compilerInfoSession.setProgressText2Formatter { completed, expected ->
          CLionExternalSystemBundle.message("external.project.reload.progress.collect.compiler.info.iteration",
                                            completed,
                                            expected)
        }
        // Messages from all scheduled jobs are gathered into messages; the progress formatter is
        // cleared afterwards so it does not outlive this phase.
        compilerInfoSession.waitForAll(messages)
        compilerInfoSession.setProgressText2Formatter(null)

        indicator.text = CLionExternalSystemBundle.message("external.project.reload.progress.compute.include.paths")

        ocModel.preCommit()

        return@coroutineToIndicator ocModel
      }
      catch (e: Throwable) {
        if (e is ProcessCanceledException) {
          cancelled = true
        }
        compilerInfoSession.dispose()
        Disposer.dispose(ocModel)
        throw e
      }
      finally {
        // This runs on success and on failure alike, so the hook receives whatever messages were
        // collected so far, together with the start event id.
        reportMessages(messages, startEventId, cancelled)
      }
    }

  /**
   * Both hooks do nothing by default, and the start id is null unless a subclass reports a start
   * event.
   */
  open fun reportStartEvent(): UUID? = null

  open fun reportMessages(messages: MultiMap<String, CompilerInfoCache.Message>, startEventId: UUID?, isCancelled: Boolean) {}
}
