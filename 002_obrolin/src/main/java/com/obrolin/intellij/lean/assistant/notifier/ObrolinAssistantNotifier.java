/*
 * Hooks the Obrolin status widget into each opened project and removes it when the project closes;
 * in unit-test mode it does nothing. On open it either warns about multiple installed plugins or
 * creates a widget, subscribes it to ObrolinAssistantStatus and installs it in the status bar. It
 * then starts one handshake on a pooled thread, and that result becomes the widget's first
 * heartbeat. Closing unsubscribes the widget before removing it, so later heartbeats no longer
 * reach it.
 */
package com.obrolin.intellij.lean.assistant.notifier;

import com.obrolin.intellij.lean.assistant.AssistantBridge;
import com.obrolin.intellij.lean.assistant.auth.AuthTokenHandler;
import com.obrolin.intellij.common.ui.ObrolinWelcomeDialog;
import com.obrolin.intellij.lean.core.ObrolinIntellijProject;
import com.obrolin.intellij.lean.utils.ObrolinPersistentState;
import com.obrolin.intellij.lean.utils.ObrolinUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.WindowManager;

import org.jetbrains.annotations.NotNull;

public class ObrolinAssistantNotifier implements ProjectComponent {

  /**
   * Makes install and remove happen at most once each: configureWidget sets it after installing,
   * and removeWidget removes only when it is set, then clears it.
   */
  private boolean installed = false;
  private final ObrolinIntellijProject project;
  private StatusBar statusBar;
  private ObrolinStatusWidget widget;

  public ObrolinAssistantNotifier(Project project) {
    this.project = ObrolinIntellijProject.getObrolinProject(project);
  }

  @Override
  public void projectOpened() {
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return;
    }
    statusBar = WindowManager.getInstance().getStatusBar(project.getIJProject());
    if (statusBar == null) {
      ObrolinUtils.LOG.info("ObrolinAssistantNotifier has null status bar for " + project);
    }

    if (ObrolinUtils.hasMultiplePlugins()) {
      ObrolinUtils.notifyOnMultiplePlugins(project.getIJProject());
    } else {
      widget = new ObrolinStatusWidget(project);
      ObrolinAssistantStatus.subscribe(widget);
      configureWidget();
      // Read before the handshake is started. The welcome dialog depends on this flag together
      // with wasRunBefore, so on a first run a token that is present but not valid shows no
      // dialog.
      boolean validTokenOrNoTokenUponLaunch = AuthTokenHandler.instance().hasValidToken() || AuthTokenHandler.instance().hasNoToken();
      final ObrolinPersistentState.State state = ObrolinPersistentState.getInstance().getState();
      // The handshake runs off the UI thread, so the widget receives its first heartbeat on a
      // pooled thread and has to move its UI work itself.
      ApplicationManager.getApplication().executeOnPooledThread(() -> {
        ObrolinAssistantStatus.updateHeartbeat(AssistantBridge.instance().handShake().success());
      });
      if (!state.wasRunBefore && validTokenOrNoTokenUponLaunch) {
        ObrolinWelcomeDialog dialog = new ObrolinWelcomeDialog(project.getIJProject());
        dialog.show();
      }
    }
  }

  @Override
  public void projectClosed() {
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return;
    }
    // If the multiple-plugins branch ran, widget is null: removing it finds nothing, and
    // removeWidget skips because installed is false.
    ObrolinAssistantStatus.unsubscribe(widget);
    removeWidget();
  }

  private void configureWidget() {
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return;
    }
    if (!installed) {
      ObrolinStatusWidget.installStatusBarWidget(project, widget);
      installed = true;
    }
  }

  private void removeWidget() {
    if (installed) {
      ObrolinStatusWidget.removeStatusBarWidget(project, widget);
      installed = false;
    }
  }

  @Override
  public void initComponent() {
  }

  @Override
  public void disposeComponent() {

  }

  @NotNull
  @Override
  public String getComponentName() {
    return "obrolinLeanAssistantNotifier";
  }

}
