/*
 * Runs the plugin update check on the Swing thread: the first check happens three minutes after
 * initialize, and each run then queues the next one 23 hours later, so checks keep repeating until
 * the alarm is disposed with LifecycleHelper.
 */
package com.obrolin.intellij.common.utils;

import com.obrolin.intellij.common.core.LifecycleHelper;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.Alarm;

import java.util.concurrent.atomic.AtomicBoolean;

public enum ObrolinUpdateCheckerComponent {
  INSTANCE;

  private static final long FIRST_TIME_DELAY = 3 * 60 * 1000;
  private static final long CHECK_INTERVAL = (1000L * 60L * 60L) * 23L; // 23 hours
  private final AtomicBoolean initialized = new AtomicBoolean(false);
  private final Alarm myCheckForUpdatesAlarm = new Alarm(Alarm.ThreadToUse.SWING_THREAD);

  private final Runnable myCheckRunnable = () -> {
    ObrolinUpdater.update();
    queueNextCheck(CHECK_INTERVAL);
  };

  ObrolinUpdateCheckerComponent() {
    Disposer.register(LifecycleHelper.getInstance(), myCheckForUpdatesAlarm);
  }

  public final void initialize() {
    // compareAndSet lets only the first call schedule a check, so repeated calls cannot start
    // parallel chains.
    if (initialized.compareAndSet(false, true)) {
      queueNextCheck(FIRST_TIME_DELAY);
    }
  }

  private void queueNextCheck(long delay) {
    myCheckForUpdatesAlarm.addRequest(myCheckRunnable, delay);
  }
}
