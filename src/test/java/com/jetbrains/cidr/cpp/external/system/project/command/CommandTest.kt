/*
 * Tests the command side: turning CPPCommandObjects into resolve configurations with
 * CPPCompilationCommandConverter, the messages of rejected commands, and macro expansion. convert
 * builds a fresh converter for each call over a project in the temp directory. It takes the first
 * word as the compiler File and resolves the source against that directory. The cases cover the id
 * and name derived from the source, the choice of language, CUDA's host compiler, unknown
 * compilers and cancellation.
 */
package com.jetbrains.cidr.cpp.external.system.project.command

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.external.system.model.ExternalResolveConfiguration
import com.jetbrains.cidr.cpp.external.system.project.command.CPPCompilationCommandConverter.UnresolvedCompilerException
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class CommandTest {
  @TempDir
  lateinit var dir: Path

  /**
   * The coroutine context reaches the converter, so a test can pass a cancelled Job.
   */
  private fun convert(source: String, vararg command: String, context: CoroutineContext = EmptyCoroutineContext): ExternalResolveConfiguration {
    val converter = CPPCompilationCommandConverter(CPPEnvironment("Default"), Project(dir), context = context)
    return converter.convert(CPPCommandObject(File(command[0]), command.drop(1), dir.toFile(), dir.resolve(source).toFile(), source))
  }

  @Test
  fun `a compile command becomes a resolve configuration`() {
    val configuration = convert("src/a.cpp", "g++", "-std=c++17", "-DX=1", "-c", "src/a.cpp", "-o", "a.o")

    // The id is the absolute source path with backslashes turned into slashes, so the check also
    // holds on Windows; the name is the bare file name.
    assertEquals(dir.resolve("src/a.cpp").toString().replace('\\', '/'), configuration.id)
    assertEquals("a.cpp", configuration.configName)
    assertEquals(dir.toFile(), configuration.buildWorkingDir)
    assertEquals("Default", configuration.toolchainName)
    val fileConfiguration = configuration.fileConfigurations.single()
    // From -std=c++17 -DX=1 -c src/a.cpp -o a.o only -c and the -o pair go; the source path stays
    // among the file switches, and the language configuration gets none.
    assertEquals(listOf("-std=c++17", "-DX=1", "src/a.cpp"), fileConfiguration.compilerSwitches)
    assertEquals(CLanguageKind.CPP, fileConfiguration.languageKind)
    val language = configuration.languageConfigurations.single()
    assertEquals(GCCCompilerKind, language.compilerKind)
    assertEquals(emptyList<String>(), language.compilerSwitches)
  }

  @Test
  fun `language comes from the options, else the extension, else C++, and CUDA takes -ccbin`() {
    // -x c++ overrides the .c extension.
    assertEquals(CLanguageKind.CPP, convert("a.c", "gcc", "-x", "c++", "-c", "a.c").fileConfigurations.single().languageKind)
    // Without -x, .c gives C.
    assertEquals(CLanguageKind.C, convert("a.c", "clang", "-c", "a.c").fileConfigurations.single().languageKind)
    // An unknown extension such as .xyz falls back to C++.
    assertEquals(CLanguageKind.CPP, convert("a.xyz", "gcc", "-c", "a.xyz").fileConfigurations.single().languageKind)

    // For nvcc the path after -ccbin becomes the language's only switch, while the file keeps
    // every argument after the compiler.
    val cuda = convert("k.cu", "nvcc", "-ccbin", "/usr/bin/g++-12", "-c", "k.cu")
    assertEquals(CLanguageKind.CUDA, cuda.languageConfigurations.single().languageKind)
    assertEquals(listOf("/usr/bin/g++-12"), cuda.languageConfigurations.single().compilerSwitches)
    assertEquals(listOf("-ccbin", "/usr/bin/g++-12", "-c", "k.cu"), cuda.fileConfigurations.single().compilerSwitches)
  }

  @Test
  fun `an unknown compiler or a cancelled scope stops the conversion`() {
    // echo is not a recognised compiler, so conversion throws, and the message names the path.
    val unknown = assertThrows(UnresolvedCompilerException::class.java) { convert("a.cpp", "/bin/echo", "-c", "a.cpp") }
    assertTrue("/bin/echo" in unknown.message!!)
    val cancelled = Job().apply { cancel() }
    assertThrows(CancellationException::class.java) { convert("a.cpp", "g++", "-c", "a.cpp", context = cancelled) }
  }

  @Test
  fun `rejected commands carry their message with the arguments filled in`() {
    // Each failure maps to words that its message must contain. FileDoesNotExist is built three
    // ways: a name plus a directory, a relative path plus a directory, and an absolute path. All
    // three must mention b.cpp and dir.
    val failures = mapOf(CantFindCompilerExecutable("cc9", "cc9 -c a.c") to listOf("cc9", "cc9 -c a.c"),
                         FileDoesNotExist("b.cpp", dir) to listOf("b.cpp", "$dir"),
                         FileDoesNotExist(Path.of("b.cpp"), dir) to listOf("b.cpp", "$dir"),
                         FileDoesNotExist(dir.resolve("b.cpp")) to listOf("b.cpp", "$dir"),
                         IncorrectDirectory("/nowhere", "cc -c a.c") to listOf("/nowhere", "cc -c a.c"),
                         IncorrectFile("a.c", "cc -c a.c") to listOf("a.c", "cc -c a.c"),
                         NoCommand("a.c", "/src", "cc a.c") to listOf("a.c", "/src", "cc a.c"))
    for ((failure, arguments) in failures) {
      // No '{' may remain, so every placeholder in the message was filled.
      assertTrue(arguments.all { it in failure.message } && '{' !in failure.message, failure.message)
    }
    // A relative path with a directory part is refused when a directory is also given.
    assertThrows(IllegalArgumentException::class.java) { FileDoesNotExist(Path.of("a/b.cpp"), dir) }
  }

  @Test
  fun `macros expand from the context`() {
    // The data context knows only BUILD, so UNKNOWN gets null and therefore DEFAULT_VALUE.
    val context = CPPCommandDataContext("/usr/bin/cc", "/usr/bin/c++", "/project") { if (it == "BUILD") "out" else null }

    assertEquals("/usr/bin/cc /usr/bin/c++ /project/out/", context.expandInString("\$C_COMPILER$ \$CXX_COMPILER$ \$PROJECT_DIR$/\$BUILD$/\$UNKNOWN$"))
    // Macros with nothing between them join their values: /project followed by out.
    assertEquals("/projectout", context.expandInString("\$PROJECT_DIR$\$BUILD$"))
    assertNull(context.expandInString(null))
  }
}
