/*
 * Project-level service contract for running local learning and reporting its last run time and
 * RunningStatus, looked up through the platform ServiceManager.
 */
package com.obrolin.intellij.common.local;

import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

import java.util.Date;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public interface LocalLearningManagerService {

  String ORIGIN = "local-learning";

  static LocalLearningManagerService getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, LocalLearningManagerService.class);
  }

  /**
   * Runs the consumer only when local learning is permitted and the project has a registered
   * service. Returning false covers both the disallowed case and the missing-service case.
   */
  static boolean doWithManagerIfExists(@NotNull Project project, Consumer<LocalLearningManagerService> localLearningManagerServiceConsumer) {
    if (!ObrolinUtils.isLocalLearningPermitted()) {
      return false;
    }

    final LocalLearningManagerService lims = getInstance(project);
    if (lims != null) {
      localLearningManagerServiceConsumer.accept(lims);
      return true;
    }

    return false;
  }

  Date getLastRun();

  void runLocalLearning();

  @NotNull
  RunningStatus getRunningStatus();

}
