/*
 * Schedules the plugin's self-update on the Swing thread through a single Alarm. On platform
 * baselines of 181 or newer, the first check runs 180000 ms (three minutes) after construction.
 * Each run then queues the next one 82800000 ms (23 hours) later, so checks repeat for as long as
 * the alarm lives. On older baselines the constructor returns before registering or queuing
 * anything, so this component queues no check.
 */
package com.obrolin.intellij.lean.utils;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.updateSettings.impl.UpdateSettings;
import com.intellij.openapi.util.BuildNumber;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.Alarm;

import org.jetbrains.annotations.NotNull;

public class ObrolinUpdateCheckerComponent implements Disposable, ApplicationComponent {

  public ObrolinUpdateCheckerComponent(@NotNull Application app, @NotNull UpdateSettings settings) {
    myCheckForUpdatesAlarm = new Alarm(Alarm.ThreadToUse.SWING_THREAD);
    myCheckRunnable = new Runnable() {
      @Override
      public void run() {
        ObrolinUpdater.update();
        queueNextCheck(82800000L);
      }
    };
    BuildNumber buildNumber = ApplicationInfo.getInstance().getBuild();
    if (buildNumber.getBaselineVersion() < 181) {
      return;
    }
    // Registering the alarm as a child disposable ties its pending requests to the disposal of
    // this component.
    Disposer.register((Disposable)this, (Disposable)myCheckForUpdatesAlarm);
    queueNextCheck(180000L);
  }

  private final Alarm myCheckForUpdatesAlarm;
  private final Runnable myCheckRunnable;
  private static final long FIRST_TIME_DELAY = 180000L;
  private static final long CHECK_INTERVAL = 82800000L;
  private static final int MINIMAL_BASELINE_VERSION = 181;

  private void queueNextCheck(long delay) {
    myCheckForUpdatesAlarm.addRequest(myCheckRunnable, delay);
  }

  public void dispose() {}

  @NotNull
  public String getComponentName() {
    return "ObrolinLeanUpdateChecker";
  }

  public void initComponent() {}

  public void disposeComponent() {}
}
