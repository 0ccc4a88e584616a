/*
 * Keeps one process-wide list of heartbeat listeners and passes each liveness result to all of
 * them in subscription order. The copy-on-write list lets subscribe and unsubscribe run while
 * updateHeartbeat iterates on another thread, and each loop walks a snapshot.
 */
package com.obrolin.intellij.lean.assistant.notifier;

import com.obrolin.intellij.lean.utils.ObrolinUtils;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

public class ObrolinAssistantStatus {
  private static final List<IObrolinAssistantStatusListener> widgets = new CopyOnWriteArrayList<>();

  public static void subscribe(IObrolinAssistantStatusListener widget) {
    ObrolinUtils.LOG.debug("subscribe " + widget);
    widgets.add(widget);
  }

  public static void unsubscribe(IObrolinAssistantStatusListener widget) {
    widgets.remove(widget);
  }

  public static void updateHeartbeat(boolean isAlive) {
    for (IObrolinAssistantStatusListener w : widgets) {
      ObrolinUtils.LOG.debug("notify " + w + "=" + isAlive);
      w.heartbeat(isAlive);
    }
  }
}
