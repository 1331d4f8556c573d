// Stand-in for the IDE host: a map of keys to collections of values, in insertion order.
package com.intellij.util.containers

class MultiMap<K, V> {
  private val map = LinkedHashMap<K, MutableCollection<V>>()

  val isEmpty: Boolean
    get() = map.isEmpty()

  fun putValue(key: K, value: V) {
    map.getOrPut(key) { ArrayList() }.add(value)
  }

  fun values(): Collection<V> = map.values.flatten()

  fun entrySet(): Set<Map.Entry<K, Collection<V>>> = map.entries
}
