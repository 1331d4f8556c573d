// Stand-in for the IDE host: the languages of C/C++ sources.
package com.jetbrains.cidr.lang

import java.io.Serializable

interface OCLanguageKind : Serializable {
  val displayName: String
  val isCuda: Boolean
}

enum class CLanguageKind(override val displayName: String) : OCLanguageKind {
  C("C"), CPP("C++"), CUDA("CUDA"), OBJ_C("Objective-C"), OBJ_CPP("Objective-C++");

  override val isCuda: Boolean
    get() = this == CUDA
}

object OCFileTypeHelpers {
  private val extensions = mapOf(
    "c" to CLanguageKind.C, "cpp" to CLanguageKind.CPP, "cc" to CLanguageKind.CPP, "cxx" to CLanguageKind.CPP,
    "c++" to CLanguageKind.CPP, "C" to CLanguageKind.CPP, "cu" to CLanguageKind.CUDA, "m" to CLanguageKind.OBJ_C,
    "mm" to CLanguageKind.OBJ_CPP
  )

  /** The language of a source file by its extension, or null when it is no source. */
  @JvmStatic
  fun getLanguageKind(fileName: String): OCLanguageKind? = extensions[fileName.substringAfterLast('.', "")]
}
