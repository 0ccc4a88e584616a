/*
 * Startup hook that fetches the JavaScript deep-completions feature flag once, then has that flag
 * notify each project as the project's activity runs.
 */
package com.obrolin.intellij.javascript.completion.textual;

import com.obrolin.intellij.common.configuration.FeatureFlagService;
import com.obrolin.intellij.common.core.ObrolinStartupActivity;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

import unnamed.JSDeepCompletionsFeatureFlag;

public class JSFeatureNotifier implements ObrolinStartupActivity {

  /**
   * Null until runOneTimeActivity runs, so that call must come before any runProjectActivity call.
   */
  private JSDeepCompletionsFeatureFlag featureFlag;

  @Override
  public void runOneTimeActivity() {
    FeatureFlagService featureFlagService = FeatureFlagService.getInstance();
    this.featureFlag = featureFlagService.getFeatureFlag(JSDeepCompletionsFeatureFlag.class);
  }

  @Override
  public void runProjectActivity(@NotNull final Project project) {
    featureFlag.notifyForProject(project);
  }
}
