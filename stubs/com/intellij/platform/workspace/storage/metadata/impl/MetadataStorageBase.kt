// Stand-in for the IDE host: a storage of entity metadata and hashes, keyed by qualified class
// name and filled on first use.
package com.intellij.platform.workspace.storage.metadata.impl

import com.intellij.platform.workspace.storage.metadata.model.FinalClassMetadata

abstract class MetadataStorageBase {
  private val metadata = HashMap<String, FinalClassMetadata>()
  private val hashes = HashMap<String, Int>()
  private var initialized = false

  protected abstract fun initializeMetadata()

  protected abstract fun initializeMetadataHash()

  protected fun addMetadata(classMetadata: FinalClassMetadata) {
    metadata[classMetadata.fqName] = classMetadata
  }

  protected fun addMetadataHash(typeFqn: String, hash: Int) {
    hashes[typeFqn] = hash
  }

  fun getMetadataByTypeFqn(typeFqn: String): FinalClassMetadata = find(metadata, typeFqn)

  fun getMetadataHashByTypeFqn(typeFqn: String): Int = find(hashes, typeFqn)

  @Synchronized
  private fun <T> find(map: Map<String, T>, typeFqn: String): T {
    if (!initialized) {
      initialized = true
      initializeMetadata()
      initializeMetadataHash()
    }
    return map[typeFqn] ?: error("No metadata for $typeFqn")
  }
}
