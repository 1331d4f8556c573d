/*
 * Provides one stateless EntitySource instance whose toString returns a fixed, readable name.
 */
package com.jetbrains.cidr.cpp.external.system.workspace.model

import com.intellij.platform.workspace.storage.EntitySource

object CLionExternalExcludeEntitySource : EntitySource {
  override fun toString(): String = "CLionExternalExcludeEntitySource"
}
