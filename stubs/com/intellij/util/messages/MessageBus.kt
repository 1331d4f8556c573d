// Stand-in for the IDE host: topics and the message bus. A sync publisher calls every subscriber.
package com.intellij.util.messages

import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L>(val displayName: String, val listenerClass: Class<L>, val broadcastDirection: BroadcastDirection) {
  enum class BroadcastDirection { TO_PARENT }
}

class MessageBus {
  private val subscribers = ConcurrentHashMap<Topic<*>, MutableList<Any>>()

  /**
   * Returns the bus itself, so subscriptions are never disconnected, unlike the platform's
   * MessageBusConnection.
   */
  fun connect() = this

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    subscribers.computeIfAbsent(topic) { CopyOnWriteArrayList() }.add(handler)
  }

  fun <L : Any> syncPublisher(topic: Topic<L>): L =
    topic.listenerClass.cast(Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
      subscribers[topic].orEmpty().forEach { method.invoke(it, *args.orEmpty()) }
    })
}
