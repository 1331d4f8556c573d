/*
 * Keeps a classpath storage provider registered under the fixed ID "External", inheriting all
 * behavior from the common provider that replaces it.
 */
package com.jetbrains.cidr.cpp.external.system.workspace

import com.jetbrains.cidr.project.CidrClasspathStorageProvider
import org.jetbrains.annotations.NonNls

@Deprecated(
  "Remains for compatibility with old projects/old IDE versions.",
  ReplaceWith("CidrClasspathStorageProvider")
)
class ExternalClasspathStorageProvider : CidrClasspathStorageProvider() {
  companion object {
    @NonNls
    const val ID = "External"
  }

  @NonNls
  override fun getID() = ID
}
