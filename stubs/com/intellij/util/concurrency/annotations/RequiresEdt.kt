// Stand-in for the IDE host: threading annotations.
package com.intellij.util.concurrency.annotations

annotation class RequiresEdt
