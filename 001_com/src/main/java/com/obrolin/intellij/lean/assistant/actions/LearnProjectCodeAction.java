/*
 * Lets the user start local learning for the current project from the UI. update hides the action
 * when there is no project or no learning manager, and enables it only while the manager reports
 * IDLE. actionPerformed records an anonymous stat, then asks the manager to run learning.
 */
package com.obrolin.intellij.lean.assistant.actions;

import com.obrolin.intellij.common.local.LocalLearningManagerService;
import com.obrolin.intellij.common.local.RunningStatus;
import com.obrolin.intellij.common.utils.ObrolinAnonymousStats;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * learn a project through the UI.
 *
 */
public class LearnProjectCodeAction extends AnAction {

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    if (project == null) return;
    // While indexing is running the action returns early, so neither the stat nor learning is
    // triggered.
    if (DumbService.getInstance(project).isDumb()) {
      ObrolinUtils.LOG.debug("LearnProjectCodeAction: Dumb service.");
      return;
    }
    ObrolinAnonymousStats.runLocalLearning("action", project);
    LocalLearningManagerService.doWithManagerIfExists(project, LocalLearningManagerService::runLocalLearning);
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    final Project project = e.getProject();
    if (project == null) {
      e.getPresentation().setVisible(false);
      return;
    }
    // The returned flag drives visibility below, so the action is hidden when no manager is found
    // for the project.
    boolean projectExists = LocalLearningManagerService.doWithManagerIfExists(project, (manager) -> {
      RunningStatus status = manager.getRunningStatus();
      e.getPresentation().setEnabled(status == RunningStatus.IDLE);
    });
    e.getPresentation().setVisible(projectExists);
  }
}
