/*
 * Wires Obrolin's Java features into the IDE when the component is constructed. The constructor
 * registers a tool-window content provider and a settings section. It moves the double-Ctrl
 * gesture to the Obrolin search action when the persisted setting asks for it, and follows later
 * settings changes. It also loads a local new-line completion model when that mode is active.
 * createToolWindowContent is the provider callback, and it adds a stories tab whose pane is told
 * about ancestor events on its panel.
 */
package com.obrolin.intellij.lean.assistant;

import com.obrolin.intellij.common.configuration.ObrolinConfigurationService;
import com.obrolin.intellij.common.ui.ObrolinToolWindowFactory;
import com.obrolin.intellij.common.utils.ObrolinPersistentState;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.view.ObrolinIcons;
import com.obrolin.intellij.lean.assistant.completion.local.newline.LocalNewLineCompletionGetter;
import com.obrolin.intellij.lean.assistant.configuration.ObrolinJavaConfigurable;
import com.obrolin.intellij.lean.assistant.ui.ObrolinStoriesPane;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.keymap.impl.ModifierKeyDoubleClickHandler;
import com.intellij.openapi.module.JavaModuleType;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.ui.content.Content;

import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class ObrolinJavaApplicationComponent {

  /**
   * Passed as the action key code in all three registerAction calls, so each registration uses the
   * same value.
   */
  private static final int BARE_MODIFIER_DOUBLE_CLICK_ACTION_KEY_CODE = -1;

  public ObrolinJavaApplicationComponent() {

    // Passes a method reference, so the factory can later call createToolWindowContent with a
    // project and a tool window.
    ObrolinToolWindowFactory.addToolWindowContentProvider(this::createToolWindowContent);

    ServiceManager.getService(ObrolinConfigurationService.class).addConfigurationSection(new ObrolinJavaConfigurable());

    // Deferred to the event dispatch thread. When the persisted setting is on, double Ctrl moves
    // from RunAnything to the Obrolin search action.
    ApplicationManager.getApplication().invokeLater(() -> {
      if (ObrolinPersistentState.getInstance().getState().isOverrideDoubleCtrlOpenSearch()) {
        ModifierKeyDoubleClickHandler.getInstance().unregisterAction("RunAnything");
        ModifierKeyDoubleClickHandler.getInstance().registerAction("ObrolinLeanSearchCrossRefAction", KeyEvent.VK_CONTROL, BARE_MODIFIER_DOUBLE_CLICK_ACTION_KEY_CODE, false);
      }
    });

    // Keeps the binding in step with settings. True hands double Ctrl to the Obrolin action, and
    // false gives it back to RunAnything. Each branch unregisters before it registers, so only one
    // action holds the gesture.
    ObrolinJavaConfigurable.subscribeToConfigurationEvents(isDoubleCtrlSupportChanged -> {
      if (isDoubleCtrlSupportChanged) {
        ModifierKeyDoubleClickHandler.getInstance().unregisterAction("RunAnything");
        ModifierKeyDoubleClickHandler.getInstance().registerAction("ObrolinLeanSearchCrossRefAction", KeyEvent.VK_CONTROL, BARE_MODIFIER_DOUBLE_CLICK_ACTION_KEY_CODE, false);
      } else {
        ModifierKeyDoubleClickHandler.getInstance().unregisterAction("ObrolinLeanSearchCrossRefAction");
        ModifierKeyDoubleClickHandler.getInstance().registerAction("RunAnything", KeyEvent.VK_CONTROL, BARE_MODIFIER_DOUBLE_CLICK_ACTION_KEY_CODE, false);
      }
    });

    // Checked once, at construction, so the model is loaded only if the new-line-by-prefix mode is
    // already active then.
    if (ObrolinUtils.isNewLineByPrefixActive()) {
      LocalNewLineCompletionGetter.init("model.bin");
    }
  }

  /**
   * True when any module is of the Java module type; a project with no modules gives false,
   * because anyMatch on an empty stream is false.
   */
  public static boolean hasJavaModules(Project project) {
    return Arrays.stream(ModuleManager.getInstance(project).getModules()).anyMatch(module -> JavaModuleType.is(module, JavaModuleType.getModuleType()));
  }

  /**
   * Adds the stories tab only when stories are permitted, OpenObrolinSearch is registered and the
   * project has Java modules. Otherwise the tool window is left unchanged.
   */
  public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {
    // A null result means no action is registered under this id, and the tab is then skipped.
    AnAction searchAction = ActionManager.getInstance().getAction("OpenObrolinSearch");
    if (ObrolinUtils.isStoriesFeaturePermitted() && searchAction != null && hasJavaModules(project)) {
      ObrolinStoriesPane heartbeatPane = new ObrolinStoriesPane(project);
      final JPanel panel = heartbeatPane.getContentPane();

      // The ancestor listener wraps the pane, so the pane can learn when its panel joins or leaves
      // the component hierarchy.
      panel.addAncestorListener(new ObrolinToolWindowFactory.ContentNotifierSubscriber(heartbeatPane));

      // The final false makes the content not lockable; the tab title is the STORIES pane name.
      Content panelContent = toolWindow.getContentManager().getFactory().createContent(panel, ObrolinToolWindowFactory.PaneName.STORIES.text, false);
      panelContent.putUserData(ToolWindow.SHOW_CONTENT_ICON, Boolean.TRUE);
      panelContent.setIcon(ObrolinIcons.STORIES_TAB_HIGHLIGHT);
      panelContent.setPopupIcon(ObrolinIcons.STORIES_TAB_HIGHLIGHT);

      toolWindow.getContentManager().addContent(panelContent);
    }
  }
}
