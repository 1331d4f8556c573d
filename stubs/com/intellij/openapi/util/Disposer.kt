// Stand-in for the IDE host: the disposable tree, the NlsSafe annotation and conditions.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

object Disposer {
  private val children = HashMap<Disposable, MutableList<Disposable>>()

  @JvmStatic
  fun register(parent: Disposable, child: Disposable) {
    synchronized(children) { children.getOrPut(parent) { ArrayList() }.add(child) }
  }

  /** Disposes the children first, the last registered first, then the disposable itself. */
  @JvmStatic
  fun dispose(disposable: Disposable) {
    synchronized(children) { children.remove(disposable) }?.asReversed()?.forEach(::dispose)
    disposable.dispose()
  }
}

annotation class NlsSafe

fun interface Condition<T> {
  fun value(t: T): Boolean
}
