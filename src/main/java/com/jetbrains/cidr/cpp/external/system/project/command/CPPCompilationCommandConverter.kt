/*
 * Turns one parsed compile command into an external resolve configuration for the code model.
 * convert resolves the compiler kind through the shared resolver cache and builds a compiler
 * instance. When that compiler can filter options, it filters the raw arguments but keeps every
 * spelling of the source file path. It then picks a language kind and wraps one language and one
 * file configuration into a result keyed by the file path. Cancellation checks between steps let
 * the surrounding context stop a conversion early.
 */
package com.jetbrains.cidr.cpp.external.system.project.command

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.util.ConcurrencyUtil
import com.jetbrains.cidr.cpp.CPPLog
import com.jetbrains.cidr.cpp.external.system.CLionExternalSystemBundle
import com.jetbrains.cidr.cpp.external.system.model.ExternalResolveConfiguration
import com.jetbrains.cidr.cpp.external.system.model.impl.ExternalFileConfigurationImpl
import com.jetbrains.cidr.cpp.external.system.model.impl.ExternalLanguageConfigurationImpl
import com.jetbrains.cidr.cpp.external.system.model.impl.ExternalResolveConfigurationImpl
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCFileTypeHelpers
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import com.jetbrains.cidr.lang.workspace.compiler.NVCCCompiler
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerBase
import com.jetbrains.cidr.lang.workspace.compiler.OCOptionsFilteringCapable
import com.jetbrains.cidr.lang.workspace.compiler.TempFilesPool
import com.jetbrains.cidr.lang.workspace.compiler.UnknownCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.resolver.OCCompilerResolverCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.ensureActive
import org.jetbrains.annotations.NonNls
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class CPPCompilationCommandConverter(
  private val environment: CPPEnvironment,
  private val project: Project,
  private val compilerResolverCache: OCCompilerResolverCache = OCCompilerResolverCache(),
  context: CoroutineContext = EmptyCoroutineContext
) : CoroutineScope {
  /**
   * Work runs on the thread that calls it; adding the passed context lets a Job in it cancel
   * convert through the ensureActive checks.
   */
  override val coroutineContext: CoroutineContext = ConcurrencyUtil.newSameThreadExecutorService().asCoroutineDispatcher() + context

  /**
   * Thrown when the resolver cache yields UnknownCompilerKind; the message carries the executable
   * path.
   */
  class UnresolvedCompilerException(val compilerExecutable: File) :
    Exception(CLionExternalSystemBundle.message("command.unknown.compiler.executable.message", compilerExecutable.toString()))

  @Throws(UnresolvedCompilerException::class)
  fun convert(command: CPPCommandObject): ExternalResolveConfiguration {
    ensureActive()
    val compilerExecutable = command.compilerExecutable
    /**
     * The executable is looked up as a path on the environment's host machine, so the same
     * executable string is resolved once per cache.
     */
    val compilerKind = compilerResolverCache.getOrResolve(
      project, environment.hostMachine.getPath(compilerExecutable.path), environment
    )
    if (compilerKind == UnknownCompilerKind) {
      throw UnresolvedCompilerException(compilerExecutable)
    }

    val switches = CidrSwitchBuilder().addAllRaw(command.arguments).build()
    val compiler = OCCompilerBase.getCompilerInstance(project, compilerKind, compilerExecutable, command.directory, environment,
                                                      TempFilesPool, compilerResolverCache)

    val options = if (compiler !is OCOptionsFilteringCapable)
      // The compiler can't filter options, so use them as is
      switches.getList(CidrCompilerSwitches.Format.RAW)
    else {
      // Collects the source file in every form the filter must not drop: the original path, the
      // environment path and, when one exists, the path relative to the working directory, each
      // spelled with every separator the environment supports. With directory /p and file
      // /p/src/a.cpp and only '/', this adds /p/src/a.cpp and src/a.cpp besides the original path.
      val mandatoryOptionsForLanguageResolverFile = HashSet<String>()
      ensureActive()
      val environmentFile = environment.toEnvPath(command.file.path)
      val environmentDirectory = environment.toEnvPath(command.directory.path)
      for (separator in environment.supportedFileSeparators) {
        mandatoryOptionsForLanguageResolverFile += FileUtilRt.toSystemDependentName(command.originalFilePath, separator)
        val mappedFile = FileUtilRt.toSystemDependentName(environmentFile, separator)
        val mappedDirectory = FileUtilRt.toSystemDependentName(environmentDirectory, separator)
        // A null relative path (no common base) adds only the absolute forms.
        val relativePath = FileUtilRt.getRelativePath(mappedDirectory, mappedFile, separator)
        mandatoryOptionsForLanguageResolverFile += mappedFile
        relativePath?.let { mandatoryOptionsForLanguageResolverFile += relativePath }
      }

      ensureActive()
      val filteredSwitches = compiler.filterOptions(switches, mandatoryOptionsForLanguageResolverFile)
      // The filtered list is copied into a mutable list so the compiler kind can rewrite
      // precompiled-header switches; its result becomes the options.
      compilerKind.fixPchSwitches(filteredSwitches.getList(CidrCompilerSwitches.Format.RAW).toMutableList())
    }

    CPPLog.LOG.debug("Filtered options for file '${command.file}': ${options.joinToString()}")

    /**
     * The language comes from the options first, then from the file name, and falls back to C++
     * when both give null.
     */
    val languageKind = OCCompilerBase.resolveLanguage(compilerKind, options)
                       ?: OCFileTypeHelpers.getLanguageKind(command.file.name)
                       ?: CLanguageKind.CPP

    CPPLog.LOG.debug("Language kind for file '${command.file}': ${languageKind.displayName}")

    /**
     * For CUDA the only language switch is the host-compiler option found in the options, if any;
     * other languages get an empty list.
     */
    val compilerSwitches = when {
      languageKind.isCuda -> {
        listOfNotNull(NVCCCompiler.getCCBinOption(options)).toMutableList()
      }
      else -> {
        arrayListOf()
      }
    }

    val languageConfiguration = ExternalLanguageConfigurationImpl(
      languageKind, compilerKind, compilerExecutable, compilerSwitches
    )

    val fileConfiguration = ExternalFileConfigurationImpl(command.file, languageKind, options)

    return ExternalResolveConfigurationImpl(
      configurationId(command), configurationName(command), null,
      command.directory, environment.toolchain.name, mutableSetOf(languageConfiguration), mutableSetOf(fileConfiguration)
    )
  }
}

@NonNls
private fun configurationId(command: CPPCommandObject) = FileUtil.toSystemIndependentName(command.file.path)

@NlsSafe
private fun configurationName(command: CPPCommandObject) = command.file.name
