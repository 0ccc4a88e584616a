/*
 * At startup, when Java textual completions are enabled in settings, ties the text query service
 * to the textual completions feature flag and installs the auto-popup handler in front of the
 * current typed-character handler.
 */
package com.obrolin.intellij.lean.assistant.completion.local.textual;

import com.obrolin.intellij.common.completion.textual.TextQueryRunnerService;
import com.obrolin.intellij.common.configuration.FeatureFlagService;
import com.obrolin.intellij.common.core.ObrolinStartupActivity;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.openapi.editor.actionSystem.EditorActionManager;
import com.intellij.openapi.editor.actionSystem.TypedAction;
import com.intellij.openapi.editor.actionSystem.TypedActionHandler;

import unnamed.TextualCompletionsFeatureFlag;

public class JavaTextualCompletionsInitializer implements ObrolinStartupActivity {

  @Override
  public void runOneTimeActivity() {
    // When the setting is off, the flag binding and the handler are both skipped.
    if (!ObrolinUtils.isEnableJavaTextualCompletions()) return;

    TextQueryRunnerService.bindToFlag(
      FeatureFlagService.getInstance().getFeatureFlag(TextualCompletionsFeatureFlag.class));


    final TypedAction typedAction = EditorActionManager.getInstance().getTypedAction();
    // The current handler is captured and chained so normal typing still reaches it; installing
    // the new handler without it would stop ordinary character insertion.
    final TypedActionHandler existingHandler = typedAction.getHandler();

    typedAction.setupHandler(
      new JavaTextualCompletionsAutoPopup(
        existingHandler,
        JavaCompletionsMediator.INSTANCE));
  }
}
