/*
 * Reacts to project openings. The first project opened through this listener instance runs
 * one-time startup work, and every opening attaches two editor listeners. When several plugin
 * copies are detected, it warns once and returns before attaching anything. Otherwise, the first
 * opening may start a background handshake, show a welcome or unsupported-version dialog, open the
 * welcome pane after an update-generation bump, and seed the method-completion percentage default.
 * All of these read and write the shared ObrolinPersistentState.
 */
package com.obrolin.intellij.common.notifier;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.auth.AuthTokenHandler;
import com.obrolin.intellij.common.statistics.StatisticsFileEditorManagerListener;
import com.obrolin.intellij.common.ui.ObrolinToolWindowFactory;
import com.obrolin.intellij.common.ui.ObrolinVersionNotSupportedDialog;
import com.obrolin.intellij.common.ui.ObrolinWelcomeDialog;
import com.obrolin.intellij.common.utils.ObrolinPersistentState;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.utils.IDE;
import com.obrolin.intellij.common.utils.IDEUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManagerListener;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

public class ObrolinAssistantNotifier implements ProjectManagerListener {

  /**
   * compareAndSet flips this to true only for the first caller, so the one-time block runs once
   * per listener instance even when openings race.
   */
  private AtomicBoolean projectOpened = new AtomicBoolean(false);

  @Override
  public void projectOpened(@NotNull Project project) {
    // In unit-test mode it shows no dialogs, starts no handshake and registers no listeners.
    if (ApplicationManager.getApplication().isUnitTestMode()) return;
    final boolean isFirstProjectInSession = projectOpened.compareAndSet(false, true);

    if (ObrolinUtils.hasMultiplePlugins()) {
      if (isFirstProjectInSession) {
        ObrolinUtils.notifyOnMultiplePlugins(project);
      }

      // Returning here also skips the editor listener registration below, for every project.
      return;
    } else {
      if (isFirstProjectInSession) {
        // This is true when the token is valid or absent; any other token state skips the
        // first-run handling.
        final boolean shouldShowWelcomeDialog =
            AuthTokenHandler.instance().hasValidToken() || AuthTokenHandler.instance().hasNoToken();

        final ObrolinPersistentState persistentState = ObrolinPersistentState.getInstance();
        final ObrolinPersistentState.State state = persistentState.getState();
        if (!state.wasRunBefore() && shouldShowWelcomeDialog) {

          // The handshake runs on a pooled thread so that it does not block project opening.
          ApplicationManager.getApplication().executeOnPooledThread(() -> AssistantBridge.instance().handShake());

          if (AuthTokenHandler.instance().hasValidToken()) {
            // Only a valid token marks the first run done; this method leaves the flag unset on
            // both dialog paths.
            state.setWasRunBefore(true);
          } else {
            if (IDEUtils.currentIDE() == IDE.WebStorm && !ObrolinUtils.isJavaScriptPermitted()) {
              new ObrolinVersionNotSupportedDialog(project).show();
            } else {
              new ObrolinWelcomeDialog(project).show();
            }
          }
        }
        persistentState.increaseUpdateGenerationIfNecessary();

        if (persistentState.isUpdateGenerationIncreasedInCurrentRun()) {
          ObrolinToolWindowFactory.showToolWindowOnceSmart(project, ObrolinToolWindowFactory.PaneName.WELCOME);
        }

        // The Set flag makes the default apply once, so a later user choice is not overwritten on
        // the next startup.
        if (!persistentState.getState().isMethodCompletionsPercentageSet()) {
          persistentState.getState().setIsMethodCompletionsPercentageActive(true);
          persistentState.getState().setMethodCompletionsPercentageSet(true);
        }
      }
    }

    // This runs for each opened project, and each call subscribes new listeners on that project's
    // bus.
    registerFileEditorManagerListener(project, new StatisticsFileEditorManagerListener());
    registerFileEditorManagerListener(project, new TabnineRecommender());
  }

  private void registerFileEditorManagerListener(Project project, FileEditorManagerListener listener) {
    project.getMessageBus().connect().subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, listener);
  }

}
