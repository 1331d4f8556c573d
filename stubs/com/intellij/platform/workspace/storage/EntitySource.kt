// Stand-in for the IDE host: the origin of workspace model entities.
package com.intellij.platform.workspace.storage

interface EntitySource
