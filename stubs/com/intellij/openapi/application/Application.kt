// Stand-in for the IDE host: the application. It has no UI thread: read, write and EDT helpers run
// the block on the calling thread, and write access is allowed only inside a write block.
package com.intellij.openapi.application

import com.intellij.openapi.util.Condition
import java.awt.GraphicsEnvironment

object Application {
  private val writeDepth = ThreadLocal.withInitial { 0 }

  val isWriteAccessAllowed: Boolean
    get() = writeDepth.get() > 0

  val isHeadlessEnvironment: Boolean
    get() = GraphicsEnvironment.isHeadless()

  fun invokeLater(runnable: Runnable, expired: Condition<Any?>) {
    if (!expired.value(null)) runnable.run()
  }

  fun <T> runWriteAction(action: () -> T): T {
    writeDepth.set(writeDepth.get() + 1)
    try {
      return action()
    }
    finally {
      writeDepth.set(writeDepth.get() - 1)
    }
  }
}

object ApplicationManager {
  @JvmStatic
  fun getApplication() = Application
}

object ModalityState {
  @JvmStatic
  fun nonModal() = this
}

fun <T> runWriteAction(action: () -> T): T = Application.runWriteAction(action)

suspend fun <T> edtWriteAction(action: () -> T): T = Application.runWriteAction(action)

fun <T> runReadAction(action: () -> T): T = action()

fun <T> runReadActionBlocking(action: () -> T): T = action()

suspend fun <T> readAction(action: () -> T): T = action()

fun runInEdt(runnable: () -> Unit) = runnable()

fun <T> invokeAndWaitIfNeeded(modalityState: ModalityState? = null, runnable: () -> T): T = runnable()
