// Stand-in for the IDE host: something that can be disposed.
package com.intellij.openapi

interface Disposable {
  fun dispose()

  interface Default : Disposable {
    override fun dispose() {}
  }
}
