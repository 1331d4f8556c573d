/*
 * Turns compiler info messages into one sticky balloon notification, or into none when the run was
 * canceled or produced no errors and no warnings. notify filters the multimap's values by type,
 * then picks an error or warning title and type and shows both counts. Its attached action later
 * writes the text of every message, whatever its type, into an in-memory plain-text file and opens
 * it in the editor.
 */
package com.jetbrains.cidr.cpp.external.system.ui

import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationDisplayType
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationType
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.project.Project
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.containers.MultiMap
import com.jetbrains.cidr.CidrWorkspaceBundle
import com.jetbrains.cidr.cpp.external.system.CLionExternalSystemBundle
import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfoCache

internal class CompilerInfoNotificationBuilder(
  private val messages: MultiMap<String, CompilerInfoCache.Message>,
  private val isCanceled: Boolean,
  private val notificationGroup: NotificationGroup = NOTIFICATION_GROUP,
) {
  companion object {
    /**
     * Shared group whose balloons are sticky; the constructor uses it by default, but callers may
     * pass another group.
     */
    val NOTIFICATION_GROUP = NotificationGroup(
      "Compiler Info Messages", NotificationDisplayType.STICKY_BALLOON, true, null, null,
      CLionExternalSystemBundle.message("compiler.info.notification.group.display.id")
    )
  }

  fun notify(project: Project): Notification? {
    if (isCanceled) {
      return null
    }
    // Messages of any other type are left out of the counts and the title choice, yet the action
    // below still writes them to the file.
    val errors = messages.values().filter { it.type == CompilerInfoCache.Message.Type.ERROR }
    val warnings = messages.values().filter { it.type == CompilerInfoCache.Message.Type.WARNING }
    val hasErrors = errors.isNotEmpty()
    val hasWarnings = warnings.isNotEmpty()
    if (!(hasErrors || hasWarnings)) {
      return null
    }

    // Errors win: with 2 errors and 5 warnings, the title here and the ERROR type chosen below
    // both come from the error branch, while the content still reports both counts.
    val title = if (hasErrors) CidrWorkspaceBundle.message("collect.compiler.info.error.message"
    ) else
      CidrWorkspaceBundle.message("collect.compiler.info.warning.message")

    val content = CLionExternalSystemBundle.message("compiler.info.notification.count.errors", errors.size, warnings.size)
    val type = if (hasErrors) NotificationType.ERROR else NotificationType.WARNING
    val notification = notificationGroup.createNotification(title, content, type)
    notification.addAction(NotificationAction.create(CLionExternalSystemBundle.messagePointer("compiler.info.show.error.text")) { event, _ ->
      val p = event.project ?: return@create
      if (p.isDisposed) {
        return@create
      }
      val fileContent = StringBuilder()
      for (message in messages.values()) {
        fileContent.append(message.text).append('\n')
      }
      val file = LightVirtualFile(CLionExternalSystemBundle.message("compiler.info.editor.file.name"), PlainTextFileType.INSTANCE, fileContent)
      // The file exists only in memory and opens without taking focus.
      FileEditorManager.getInstance(p).openFile(file, false)
    })
    notification.notify(project)
    return notification
  }
}
