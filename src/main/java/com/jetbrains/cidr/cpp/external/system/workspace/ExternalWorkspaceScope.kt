package com.jetbrains.cidr.cpp.external.system.workspace

import kotlinx.coroutines.CoroutineScope

/**
 * Project service holding the coroutine scope the host gives it, so workspace updates end with the
 * project.
 */
class ExternalWorkspaceScope(val coroutineScope: CoroutineScope)
