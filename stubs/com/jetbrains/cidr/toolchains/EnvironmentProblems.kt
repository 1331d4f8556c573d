// Stand-in for the IDE host: the problems met while setting up a tool environment. A stand-in
// environment is a local toolchain that meets none, so there is never anything to throw.
package com.jetbrains.cidr.toolchains

class EnvironmentProblems {
  fun throwAsExecutionException() {}
}
