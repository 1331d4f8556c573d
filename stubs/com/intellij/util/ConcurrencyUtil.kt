// Stand-in for the IDE host: the application accessor and concurrency helpers.
package com.intellij.util

import com.intellij.openapi.application.Application
import java.util.concurrent.Executor

val application: Application
  get() = Application

object ConcurrencyUtil {
  /** Runs each task at once on the thread that submits it. */
  @JvmStatic
  fun newSameThreadExecutorService(): Executor = Executor { it.run() }
}
