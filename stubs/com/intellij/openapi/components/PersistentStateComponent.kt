// Stand-in for the IDE host: persisted components and project services.
package com.intellij.openapi.components

import com.intellij.openapi.project.Project

interface PersistentStateComponent<T> {
  fun getState(): T?

  fun loadState(state: T)

  fun noStateLoaded() {}
}

inline fun <reified T : Any> Project.service(): T = getService(T::class.java)
