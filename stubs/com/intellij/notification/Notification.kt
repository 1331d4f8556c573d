// Stand-in for the IDE host: notifications. A notified one is kept on its project with its
// actions, so a host can show it and click them.
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.hostService
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Supplier

enum class NotificationType { ERROR, WARNING }

enum class NotificationDisplayType { STICKY_BALLOON }

class NotificationGroup(
  val displayId: String,
  val displayType: NotificationDisplayType,
  val isLogByDefault: Boolean,
  val toolWindowId: String?,
  val icon: Any?,
  val title: String
) {
  fun createNotification(title: String, content: String, type: NotificationType) = Notification(displayId, title, content, type)
}

class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
  val actions = CopyOnWriteArrayList<NotificationAction>()

  fun addAction(action: NotificationAction) = apply { actions += action }

  fun notify(project: Project) {
    Notifications.getInstance(project) += this
  }
}

class NotificationAction(val text: Supplier<String>, private val action: (AnActionEvent, Notification) -> Unit) {
  fun actionPerformed(event: AnActionEvent, notification: Notification) = action(event, notification)

  companion object {
    @JvmStatic
    fun create(text: Supplier<String>, action: (AnActionEvent, Notification) -> Unit) = NotificationAction(text, action)
  }
}

/** The notifications shown in a project, in order. */
class Notifications private constructor() : CopyOnWriteArrayList<Notification>() {
  companion object {
    @JvmStatic
    fun getInstance(project: Project) = project.hostService { Notifications() }
  }
}
