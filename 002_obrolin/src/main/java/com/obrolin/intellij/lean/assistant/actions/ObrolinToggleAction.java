/*
 * Exposes an IDE action fired by a double press of Control, which passes its event to the search
 * performer only while the assistant bridge reports itself alive. The double-press binding is made
 * once, in the static initializer, when the class loads. Before each use, update decides whether
 * the action can run, based on how many plugins are installed and on the data context.
 */
package com.obrolin.intellij.lean.assistant.actions;

import com.obrolin.intellij.lean.assistant.AssistantBridge;
import com.obrolin.intellij.lean.utils.ObrolinUtils;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.keymap.impl.ModifierKeyDoubleClickHandler;
import com.intellij.openapi.project.DumbAware;

import java.awt.event.KeyEvent;

import org.jetbrains.annotations.NotNull;

/**
 * Triggered by a double press of the Control key.
 */
public class ObrolinToggleAction extends AnAction implements DumbAware {

  private static final String TOGGLE_ACTION = "ObrolinLeanToggleAction";

  static {
    // Registers the action id with the double-click handler once per class load, so creating
    // further instances adds no second binding.
    ModifierKeyDoubleClickHandler.getInstance().
      registerAction(TOGGLE_ACTION, KeyEvent.VK_CONTROL, -1);
  }

  public ObrolinToggleAction() {
  }

  @Override
  public void actionPerformed(AnActionEvent event) {
    // When the bridge is not alive the event is dropped silently and no search is attempted.
    if (AssistantBridge.instance().isAlive()) {
      if (ObrolinSearchActionPerformer.perform(event, false)) {
        return;
      }
    }
  }

  private static boolean isPsiElement(@NotNull DataContext context) {
    return CommonDataKeys.PSI_ELEMENT.getData(context) != null;
  }

  @Override
  public void update(AnActionEvent e) {
    // Enabled and visible follow one flag, so with several plugins, or with no PSI element in the
    // data context, the action is hidden rather than greyed out.
    boolean allowAction = !ObrolinUtils.hasMultiplePlugins() && isPsiElement(e.getDataContext());
    e.getPresentation().setEnabled(allowAction);
    e.getPresentation().setVisible(allowAction);
  }
}
