// Stand-in for the IDE host: the results a finished build reports.
package com.intellij.build.events.impl

import com.intellij.build.events.EventResult

class SuccessResultImpl : EventResult

class SkippedResultImpl : EventResult

class FailureResultImpl(val message: String?, val error: Throwable?) : EventResult
