// Stand-in for the IDE host: the metadata that describes entity classes.
package com.intellij.platform.workspace.storage.metadata.model

sealed class FinalClassMetadata(val fqName: String) {
  /**
   * Only these two kinds of class metadata exist in this stub.
   */
  class ObjectMetadata(fqName: String, val properties: List<OwnPropertyMetadata>, val supertypes: List<String>) : FinalClassMetadata(fqName)

  class KnownClass(fqName: String) : FinalClassMetadata(fqName)
}

class OwnPropertyMetadata(
  val name: String,
  val valueType: ValueTypeMetadata,
  val isKey: Boolean,
  val isOpen: Boolean,
  val withDefault: Boolean,
  val isComputable: Boolean
)

sealed interface ValueTypeMetadata {
  sealed interface SimpleType : ValueTypeMetadata {
    class CustomType(val typeMetadata: FinalClassMetadata, val isNullable: Boolean) : SimpleType
  }
}
