// Stand-in for the IDE host: an open project, with the services and extensions that the
// META-INF/plugin.xml files on the class path register, its coroutine scope and its message bus.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.jdom.Element
import org.jdom.input.SAXBuilder
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

class Project(val basePath: Path) : Disposable {
  val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  val messageBus = MessageBus()
  @Volatile
  var isDisposed = false
    private set
  val disposed = Condition<Any?> { isDisposed }
  private val services = ConcurrentHashMap<Class<*>, Any>()
  private val extensions by lazy { implementations("implementation").map(::instantiate) }

  /** The plugin.xml service of that class, created once. */
  fun <T : Any> getService(serviceClass: Class<T>): T = hostService(serviceClass) {
    // Unlike the platform, whose getService gives null for an unregistered class, this throws
    // IllegalArgumentException.
    require(serviceClass.name in implementations("serviceImplementation")) { "${serviceClass.name} is not a service in plugin.xml" }
    serviceClass.cast(instantiate(serviceClass.name))
  }

  /** The host's own part of this project of that class, created once. */
  fun <T : Any> hostService(serviceClass: Class<T>, create: () -> T): T = serviceClass.cast(services.computeIfAbsent(serviceClass) { create() })

  /**
   * Filters every plugin.xml implementation by type and ignores the extension point name that the
   * platform looks up.
   */
  fun <T> getExtensions(extensionClass: Class<T>): List<T> = extensions.filterIsInstance(extensionClass)

  private fun implementations(attribute: String) = pluginExtensions.mapNotNull { it.getAttributeValue(attribute) }

  private fun instantiate(className: String): Any {
    val constructor = Class.forName(className).declaredConstructors.single().apply { isAccessible = true }
    return constructor.newInstance(*constructor.parameterTypes.map { if (it == Project::class.java) this else coroutineScope }.toTypedArray())
  }

  override fun dispose() {
    if (isDisposed) return
    isDisposed = true
    coroutineScope.cancel()
    Disposer.dispose(this)
  }

  companion object {
    const val DIRECTORY_STORE_FOLDER = ".idea"

    @Suppress("UNCHECKED_CAST")
    private val pluginExtensions: List<Element> by lazy {
      Project::class.java.classLoader.getResources("META-INF/plugin.xml").toList().flatMap { url ->
        (SAXBuilder().build(url).rootElement.getChildren("extensions") as List<Element>).flatMap { it.children as List<Element> }
      }
    }
  }
}

inline fun <reified T : Any> Project.hostService(noinline create: () -> T): T = hostService(T::class.java, create)
