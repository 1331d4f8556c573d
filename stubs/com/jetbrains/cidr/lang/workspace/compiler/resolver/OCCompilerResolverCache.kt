// Stand-in for the IDE host: resolves a compiler's kind from its executable's file name, once per
// executable.
package com.jetbrains.cidr.lang.workspace.compiler.resolver

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.NVCCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.UnknownCompilerKind
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

class OCCompilerResolverCache {
  private val kinds = ConcurrentHashMap<Path, OCCompilerKind>()

  /**
   * Never runs the executable: project and environment go unused and only the exact file name
   * picks the kind.
   */
  fun getOrResolve(project: Project, executable: Path, environment: CidrToolEnvironment): OCCompilerKind = kinds.computeIfAbsent(executable) {
    when (it.fileName?.toString()) {
      "gcc", "g++", "cc", "c++" -> GCCCompilerKind
      "clang", "clang++" -> ClangCompilerKind
      "nvcc" -> NVCCCompilerKind
      else -> UnknownCompilerKind
    }
  }
}
