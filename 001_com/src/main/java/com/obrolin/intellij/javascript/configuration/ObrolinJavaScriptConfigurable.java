/*
 * Settings page titled Javascript that picks which form to show and keeps no pending state of its
 * own.
 */
package com.obrolin.intellij.javascript.configuration;

import com.obrolin.intellij.common.configuration.FeatureFlagImpl;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.openapi.options.Configurable;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

public class ObrolinJavaScriptConfigurable implements Configurable {

  private FeatureFlagImpl jsDeepCompletions;
  public ObrolinJavaScriptConfigurable(FeatureFlagImpl featureFlag){
    this.jsDeepCompletions = featureFlag;
  }

  @Nls(capitalization = Nls.Capitalization.Title)
  @Override
  public String getDisplayName() {
    return "Javascript";
  }

  @Nullable
  @Override
  public JComponent createComponent() {
    // With textual completions enabled, the simpler form without deep-completion options is used;
    // otherwise the older form gets the deep-completions flag.
    if (ObrolinUtils.isEnableJavaTextualCompletions()) {
      return new NewObrolinJavaScriptConfigurationSection().getContentPane();
    } else {
      return new ObrolinJavaScriptConfigurationSection(jsDeepCompletions).getContentPane();
    }
  }

  @Override
  public boolean isModified() {
    // Both forms write each change at once from their listeners, so there is never anything
    // pending to apply.
    return false;
  }

  @Override
  public void apply() {
  }
}
