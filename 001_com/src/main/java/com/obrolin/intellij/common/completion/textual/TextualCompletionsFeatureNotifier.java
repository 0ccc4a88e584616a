/*
 * Startup activity that looks up the textual completions feature flag once and then asks it to
 * notify each project. runOneTimeActivity must run before runProjectActivity, or feature is still
 * null.
 */
package com.obrolin.intellij.common.completion.textual;

import com.obrolin.intellij.common.configuration.FeatureFlagService;
import com.obrolin.intellij.common.core.ObrolinStartupActivity;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

import unnamed.TextualCompletionsFeatureFlag;

public class TextualCompletionsFeatureNotifier implements ObrolinStartupActivity {
    private TextualCompletionsFeatureFlag feature;

    @Override
    public void runOneTimeActivity() {
        feature = FeatureFlagService.getInstance().getFeatureFlag(TextualCompletionsFeatureFlag.class);
    }

    @Override
    public void runProjectActivity(@NotNull Project project) {
        feature.notifyForProject(project);
    }
}
