// Stand-in for the IDE host: compiler kinds and compilers. gcc- and clang-like compilers filter
// options; the nvcc one does not. Compiler info sessions preprocess each scheduled source with its
// compiler and report what the compiler wrote to its error output.
package com.jetbrains.cidr.lang.workspace.compiler

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.util.containers.MultiMap
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCFileTypeHelpers
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.OCCompilerSettings
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.compiler.resolver.OCCompilerResolverCache
import java.io.File
import java.io.IOException
import java.io.Serializable
import java.nio.file.Path

abstract class OCCompilerKind : Serializable {
  fun fixPchSwitches(switches: MutableList<String>): List<String> = switches
}

data object UnknownCompilerKind : OCCompilerKind()

data object GCCCompilerKind : OCCompilerKind()

data object ClangCompilerKind : OCCompilerKind()

data object NVCCCompilerKind : OCCompilerKind()

object TempFilesPool

interface OCOptionsFilteringCapable {
  /** Drops `-c`, `-o` with its value, and every source file that is not among [mandatoryOptions]. */
  fun filterOptions(switches: CidrCompilerSwitches, mandatoryOptions: Set<String>): CidrCompilerSwitches
}

abstract class OCCompilerBase {
  companion object {
    private val languages = mapOf("c" to CLanguageKind.C, "c++" to CLanguageKind.CPP, "cu" to CLanguageKind.CUDA, "cuda" to CLanguageKind.CUDA,
                                  "objective-c" to CLanguageKind.OBJ_C, "objective-c++" to CLanguageKind.OBJ_CPP)

    /**
     * Every kind but NVCCCompilerKind, UnknownCompilerKind included, gets a GCCLikeCompiler; all
     * other arguments are ignored.
     */
    @JvmStatic
    fun getCompilerInstance(project: Project, kind: OCCompilerKind, executable: File, workingDirectory: File, environment: CidrToolEnvironment,
                            tempFilesPool: TempFilesPool, resolverCache: OCCompilerResolverCache): OCCompilerBase =
      if (kind == NVCCCompilerKind) NVCCCompiler() else GCCLikeCompiler()

    /** The language that a `-x` option names, or null without one. */
    @JvmStatic
    fun resolveLanguage(kind: OCCompilerKind, options: List<String>): OCLanguageKind? =
      options.zipWithNext().lastOrNull { it.first == "-x" }?.let { languages[it.second] }
  }
}

class GCCLikeCompiler : OCCompilerBase(), OCOptionsFilteringCapable {
  override fun filterOptions(switches: CidrCompilerSwitches, mandatoryOptions: Set<String>): CidrCompilerSwitches {
    val kept = ArrayList<String>()
    var skipNext = false
    for (option in switches.getList(CidrCompilerSwitches.Format.RAW)) {
      when {
        skipNext -> skipNext = false
        option == "-o" -> skipNext = true
        option == "-c" -> {}
        // For -c a.c -o a.o -I inc b.cpp with b.cpp mandatory, this keeps -I inc b.cpp: a.c is a
        // source by its extension, and a.o follows -o.
        option !in mandatoryOptions && OCFileTypeHelpers.getLanguageKind(option) != null -> {}
        else -> kept += option
      }
    }
    return CidrSwitchBuilder().addAllRaw(kept).build()
  }
}

class NVCCCompiler : OCCompilerBase() {
  companion object {
    /**
     * Returns the value after the first -ccbin, or null when -ccbin is absent or last.
     */
    @JvmStatic
    fun getCCBinOption(options: List<String>): String? = options.zipWithNext().firstOrNull { it.first == "-ccbin" }?.second
  }
}

class CompilerInfoCache {
  fun createSession(indicator: ProgressIndicator) = Session(indicator)

  class Message(val type: Type, val text: String) {
    enum class Type { ERROR, WARNING }
  }

  class Session(private val indicator: ProgressIndicator) {
    private val resolverCache = OCCompilerResolverCache()
    private val scheduled = ArrayList<Pair<String, OCResolveConfiguration>>()
    private var expectedJobsCount = 0
    private var progressText2Formatter: ((Int, Int) -> String)? = null

    fun setExpectedJobsCount(count: Int) {
      expectedJobsCount = count
    }

    fun resolveCompiler(project: Project, executable: Path, environment: CidrToolEnvironment) =
      resolverCache.getOrResolve(project, executable, environment)

    /**
     * environment and projectPath are ignored; the configuration is only queued for waitForAll.
     */
    fun schedule(key: String, configuration: OCResolveConfiguration, environment: CidrToolEnvironment, projectPath: String) {
      scheduled += key to configuration
    }

    fun setProgressText2Formatter(formatter: ((Int, Int) -> String)?) {
      progressText2Formatter = formatter
    }

    /** Preprocesses every source of the scheduled configurations and puts each message under its key. */
    fun waitForAll(messages: MultiMap<String, Message>) {
      scheduled.forEachIndexed { index, (key, configuration) ->
        for (source in configuration.sources.values) {
          indicator.checkCanceled()
          // A source whose language has no settings on the configuration is skipped.
          val compiler = configuration.languageSettings[source.languageKind] ?: continue
          preprocess(compiler, source.switches)?.let { messages.putValue(key, it) }
        }
        progressText2Formatter?.let { indicator.text2 = it(index + 1, expectedJobsCount) }
      }
    }

    private fun preprocess(compiler: OCCompilerSettings, switches: CidrCompilerSwitches?): Message? {
      val executable = compiler.compilerExecutable ?: return null
      val nullDevice = if (File.separatorChar == '/') "/dev/null" else "NUL"
      val command = listOf(executable.path) + switches?.getList(CidrCompilerSwitches.Format.RAW).orEmpty() + listOf("-E", "-o", nullDevice)
      try {
        val process = ProcessBuilder(command).directory(compiler.workingDirectory).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        val errorOutput = process.errorStream.bufferedReader().readText().trim()
        return when {
          // A nonzero exit gives an error, and a zero exit with error output gives a warning.
          process.waitFor() != 0 -> Message(Message.Type.ERROR, errorOutput)
          errorOutput.isNotEmpty() -> Message(Message.Type.WARNING, errorOutput)
          else -> null
        }
      }
      catch (e: IOException) {
        return Message(Message.Type.ERROR, e.message ?: "Cannot run $executable")
      }
    }

    fun dispose() {
      scheduled.clear()
    }
  }
}
