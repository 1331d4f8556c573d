// Stand-in for the IDE host: build events and their builders, holding what they are given.
package com.intellij.build.events

import com.intellij.build.DefaultBuildDescriptor

/**
 * Unlike the platform's BuildEvent, this stub carries no id or hint; only message, parent id,
 * time, description and group are kept.
 */
abstract class BuildEvent(val message: String) {
  var parentId: Any? = null
  var eventTime = 0L
  var description: String? = null
  var group: String? = null

  class Builder<E : BuildEvent>(private val event: E) {
    fun withParentId(parentId: Any?) = apply { event.parentId = parentId }

    fun withTime(time: Long) = apply { event.eventTime = time }

    fun withDescription(description: String?) = apply { event.description = description }

    fun withGroup(group: String?) = apply { event.group = group }

    fun build() = event
  }
}

interface EventResult

class StartBuildEvent(message: String, val buildDescriptor: DefaultBuildDescriptor) : BuildEvent(message) {
  companion object {
    @JvmStatic
    fun builder(message: String, descriptor: DefaultBuildDescriptor) = Builder(StartBuildEvent(message, descriptor))
  }
}

class FinishBuildEvent(val startBuildId: Any, message: String, val result: EventResult) : BuildEvent(message) {
  companion object {
    @JvmStatic
    fun builder(startBuildId: Any, message: String, result: EventResult) = Builder(FinishBuildEvent(startBuildId, message, result))
  }
}

class MessageEvent(message: String, val kind: Kind) : BuildEvent(message) {
  enum class Kind { ERROR, WARNING }

  companion object {
    @JvmStatic
    fun builder(message: String, kind: Kind) = Builder(MessageEvent(message, kind))
  }
}
