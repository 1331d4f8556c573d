// Stand-in for the IDE host: a file that lives in memory only.
package com.intellij.testFramework

import com.intellij.openapi.fileTypes.PlainTextFileType

class LightVirtualFile(val name: String, val fileType: PlainTextFileType, val content: CharSequence)
