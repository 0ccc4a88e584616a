package com.obrolin.intellij.lean.assistant.notifier;

/**
 * Receives liveness from ObrolinAssistantStatus.updateHeartbeat, possibly on a pooled thread.
 */
public interface IObrolinAssistantStatusListener {
  void heartbeat(boolean alive);
}
