/*
 * Menu action that publishes the performance report through PerformanceStatisticsService; it is
 * shown and enabled only while performance statistics reporting is enabled.
 */
package com.obrolin.intellij.common.statistics.performance;

import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import org.jetbrains.annotations.NotNull;

/**
 * Learn more on {@link PerformanceStatisticsData}
 */
public class CreateReportAction extends AnAction {
  public CreateReportAction() {
    super("Create performance report");
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    PerformanceStatisticsService.publishReport();
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    boolean enabled = ObrolinUtils.isPerformanceStatisticsReportEnabled();
    // Both visibility and enablement follow the same flag, so the action is hidden rather than
    // greyed out when reporting is off.
    e.getPresentation().setEnabled(enabled);
    e.getPresentation().setVisible(enabled);
  }
}
