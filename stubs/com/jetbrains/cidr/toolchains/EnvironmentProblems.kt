// Stand-in for the IDE host: the problems met while setting up a tool environment.
package com.jetbrains.cidr.toolchains

import java.util.concurrent.ExecutionException

class EnvironmentProblems {
  private val problems = ArrayList<String>()

  fun add(problem: String) {
    problems += problem
  }

  fun throwAsExecutionException() {
    if (problems.isNotEmpty()) throw ExecutionException(problems.joinToString("\n"), null)
  }
}
