// Stand-in for the IDE host: a file URL in the workspace model.
package com.intellij.platform.workspace.storage.url

data class VirtualFileUrl(val url: String)
