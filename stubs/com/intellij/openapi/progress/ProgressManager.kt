// Stand-in for the IDE host: progress indicators. Cancelling the coroutine of coroutineToIndicator
// makes the indicator's checks throw ProcessCanceledException.
package com.intellij.openapi.progress

import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlin.coroutines.coroutineContext

class ProcessCanceledException : RuntimeException()

class ProgressIndicator(private val isCanceled: () -> Boolean) {
  @Volatile
  var text: String? = null
  @Volatile
  var text2: String? = null

  fun checkCanceled() {
    if (isCanceled()) throw ProcessCanceledException()
  }
}

object ProgressManager {
  private val current = ThreadLocal<ProgressIndicator>()

  /** Checks the indicator of the process running on this thread, if any. */
  @JvmStatic
  fun checkCanceled() {
    current.get()?.checkCanceled()
  }

  fun <T> runProcess(indicator: ProgressIndicator, action: () -> T): T {
    val previous = current.get()
    current.set(indicator)
    try {
      return action()
    }
    finally {
      current.set(previous)
    }
  }
}

suspend fun <T> coroutineToIndicator(action: (ProgressIndicator) -> T): T {
  val job = coroutineContext.job
  val indicator = ProgressIndicator { job.isCancelled }
  try {
    return ProgressManager.runProcess(indicator) { action(indicator) }
  }
  catch (e: ProcessCanceledException) {
    job.ensureActive()
    throw e
  }
}
