/*
 * Message-bus listener for external workspace events: initialization with an optional project
 * directory, and update scheduling, start and finish; every callback defaults to a no-op, so
 * implementers override only what they need.
 */
package com.jetbrains.cidr.cpp.external.system.workspace;

import com.intellij.util.messages.Topic;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ExternalWorkspaceListener {
  /**
   * TO_PARENT makes events published on a child bus reach parent buses too.
   */
  Topic<ExternalWorkspaceListener> TOPIC =
    new Topic<>(ExternalWorkspaceListener.class.getSimpleName(), ExternalWorkspaceListener.class, Topic.BroadcastDirection.TO_PARENT);

  default void initialized(@NotNull ExternalWorkspace workspace, @Nullable File projectDir) {
  }

  default void updateScheduled(@NotNull ExternalWorkspace workspace) {
  }

  default void updateStarted(@NotNull ExternalWorkspace workspace) {
  }

  default void updateFinished(@NotNull ExternalWorkspace workspace) {
  }
}
