/*
 * Describes the CLionExternalExcludeEntitySource object type to the workspace storage's metadata
 * registry. initializeMetadata registers the class's structural description, and
 * initializeMetadataHash registers fixed integer hashes keyed by fully qualified class name. The
 * class names here are string literals, so renaming or moving either class means updating them by
 * hand.
 */
package com.jetbrains.cidr.cpp.external.system.workspace.model.impl

import com.intellij.platform.workspace.storage.metadata.impl.MetadataStorageBase
import com.intellij.platform.workspace.storage.metadata.model.FinalClassMetadata
import com.intellij.platform.workspace.storage.metadata.model.OwnPropertyMetadata
import com.intellij.platform.workspace.storage.metadata.model.ValueTypeMetadata

object MetadataStorageImpl : MetadataStorageBase() {
  override fun initializeMetadata() {
    @Suppress("RemoveRedundantQualifierName")
    run {
      // Registers an object metadata entry with one own property, virtualFileUrl, typed as
      // VirtualFileUrl, and EntitySource as its supertype.
      addMetadata(
        FinalClassMetadata.ObjectMetadata(
          "com.jetbrains.cidr.cpp.external.system.workspace.model.CLionExternalExcludeEntitySource",
          listOf(
            OwnPropertyMetadata(
              "virtualFileUrl",
              ValueTypeMetadata.SimpleType.CustomType(
                FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
                true
              ),
              false,
              false,
              false,
              false
            )
          ),
          listOf("com.intellij.platform.workspace.storage.EntitySource")
        )
      )
    }
  }

  override fun initializeMetadataHash() {
    @Suppress("RemoveRedundantQualifierName")
    run {
      // Registers a hash for both the supertype and the object so each qualified name has an
      // entry.
      addMetadataHash(
        "com.intellij.platform.workspace.storage.EntitySource",
        -886962600
      )
      addMetadataHash(
        "com.jetbrains.cidr.cpp.external.system.workspace.model.CLionExternalExcludeEntitySource",
        -1919968460
      )
    }
  }
}
