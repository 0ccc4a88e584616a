/*
 * Shows an Obrolin icon in the status bar whose icon and tooltip follow the assistant's liveness.
 * Heartbeats arrive through the listener interface, possibly on a pooled thread. They are turned
 * into tooltip text on the event dispatch thread, and then the status bar is asked to redraw the
 * widget. The icon itself is chosen on every draw from AssistantBridge.isAlive. A click opens the
 * tool window and checks liveness again, and disposal removes the widget from the status bar by
 * its ID.
 */
package com.obrolin.intellij.lean.assistant.notifier;

import com.obrolin.intellij.lean.assistant.AssistantBridge;
import com.obrolin.intellij.lean.assistant.ui.ObrolinToolWindow;
import com.obrolin.intellij.lean.core.ObrolinIntellijProject;
import com.obrolin.intellij.common.utils.ObrolinAnonymousStats;
import com.obrolin.intellij.lean.utils.ObrolinUtils;
import com.obrolin.intellij.common.view.ObrolinIcons;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.openapi.wm.impl.status.EditorBasedWidget;
import com.intellij.util.Consumer;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class ObrolinStatusWidget extends EditorBasedWidget implements StatusBarWidget.IconPresentation, StatusBarWidget.Multiframe, IObrolinAssistantStatusListener {


  private static final String RUNNING_MESSAGE_SUFFIX = " to get Obrolin suggestions";

  private final ObrolinIntellijProject obrolinProject;

  private final Icon connectedToServerIcon;
  private final Icon disconnectedFromServerIcon;

  /**
   * Volatile so that a write made inside the invokeLater task is seen by whatever thread reads it
   * through getTooltipText.
   */
  private volatile String myTooltip = "Obrolin";

  public ObrolinStatusWidget(@NotNull ObrolinIntellijProject project) {
    super(project.getIJProject());
    this.obrolinProject = project;
    this.disconnectedFromServerIcon = ObrolinIcons.OBROLIN_GRAY;
    this.connectedToServerIcon = ObrolinIcons.OBROLIN_BLUE;
  }

  public static void installStatusBarWidget(@NotNull ObrolinIntellijProject project, @NotNull StatusBarWidget widget) {
    StatusBar statusBar = WindowManager.getInstance().getStatusBar(project.getIJProject());
    if (statusBar == null) {
      ObrolinUtils.LOG.info("installStatusBarWidget got null status bar");
      return;
    }
    // The anchor places the widget before the status bar's Position widget. When there is no
    // status bar, nothing is added and only a log line is written.
    statusBar.addWidget(widget, "before Position", project.getIJProject());
  }

  public static void removeStatusBarWidget(@NotNull ObrolinIntellijProject project, @NotNull StatusBarWidget widget) {
    StatusBar statusBar = WindowManager.getInstance().getStatusBar(project.getIJProject());
    // Removal goes by ID, and the ID is the class name, so this removes whichever
    // ObrolinStatusWidget the bar holds under that ID.
    if (statusBar != null) statusBar.removeWidget(widget.ID());
  }

  /**
   * Builds text such as "Click Ctrl+Space to get Obrolin suggestions" when CodeCompletion has a
   * keyboard shortcut, else "Use <IDE version name> basic completion to get Obrolin suggestions".
   */
  private String getObrolinRunningMessage() {
    String shortcutMessage;
    final String shortcut = KeymapUtil.getFirstKeyboardShortcutText(ActionManager.getInstance()
        .getAction("CodeCompletion"));
    if (StringUtil.isNotEmpty(shortcut)) {
      shortcutMessage = "Click " + shortcut;
    } else {
      shortcutMessage = "Use " + ApplicationInfo.getInstance().getVersionName() + " basic completion";
    }
    return shortcutMessage + RUNNING_MESSAGE_SUFFIX;
  }

  @Override
  public void heartbeat(boolean isAlive) {
    // The message passed here takes effect only if the bridge still reports not alive when the
    // queued task runs; see update.
    if (isAlive) {
      update(getObrolinRunningMessage());
    } else update("Obrolin is not connected, trying to reconnect");
  }

  @Override
  public StatusBarWidget copy() {
    return new ObrolinStatusWidget(this.obrolinProject);
  }

  @NotNull
  @Override
  public String ID() {
    // Every instance shares this ID, including copies made for other frames.
    return ObrolinStatusWidget.class.getName();
  }

  @Override
  public WidgetPresentation getPresentation(@NotNull PlatformType type) {
    return this;
  }

  @Override
  public String getTooltipText() {
    return myTooltip;
  }

  @Override
  public Consumer<MouseEvent> getClickConsumer() {
    return mouseEvent -> {
      ObrolinAnonymousStats.iconClicked();
      ObrolinToolWindow.showToolWindow(this.obrolinProject.getIJProject());
      // Reads liveness directly instead of waiting for the next handshake, so the tooltip and icon
      // refresh right after the click.
      heartbeat(AssistantBridge.instance().isAlive());
    };
  }


  /**
   * Runs on the event dispatch thread through invokeLater with ModalityState.any(), so it also
   * runs while a modal dialog is open. Liveness is checked again at run time: if
   * AssistantBridge.isAlive is true, the running message replaces offlineMessage. A disposed or
   * missing project only clears the tooltip and skips the redraw.
   */
  private void update(final String offlineMessage) {
    ApplicationManager.getApplication().invokeLater(() -> {
      if (myProject == null || myProject.isDisposed()) {
        emptyTextAndTooltip();
        return;
      }
      myTooltip = offlineMessage;
      if (AssistantBridge.instance().isAlive()) {
        myTooltip = getObrolinRunningMessage();
      }


      myStatusBar.updateWidget(ID());
    }, ModalityState.any());
  }

  private void deactivate() {
    // dispose calls this before super.dispose, so on that path isDisposed is still false and the
    // widget is removed from the status bar.
    if (isDisposed()) {
      return;
    }
    removeStatusBarWidget(this.obrolinProject, this);
  }

  @Override
  public void dispose() {
    deactivate();
    super.dispose();
  }

  private void emptyTextAndTooltip() {
    this.myTooltip = "";
  }

  @NotNull
  @Override
  public Icon getIcon() {
    // Chosen at draw time, so each repaint triggered by updateWidget shows the bridge's current
    // state rather than the last heartbeat value.
    return AssistantBridge.instance().isAlive() ? this.connectedToServerIcon : this.disconnectedFromServerIcon;

  }
}
