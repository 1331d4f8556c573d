// Stand-in for the IDE host: names the properties that a constructor's parameters deserialize.
package com.intellij.serialization

@Target(AnnotationTarget.CONSTRUCTOR)
annotation class PropertyMapping(vararg val value: String)
