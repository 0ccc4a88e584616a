/*
 * Runs once at startup to register the Java settings section and bind double-Ctrl according to the
 * persisted override setting. It also subscribes to configuration changes so the binding keeps
 * following that setting, and it loads the local new-line completion model only when that feature
 * is active.
 */
package com.obrolin.intellij.lean.assistant;

import com.obrolin.intellij.common.configuration.ObrolinConfigurationService;
import com.obrolin.intellij.common.core.ObrolinStartupActivity;
import com.obrolin.intellij.common.utils.ObrolinPersistentState;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.lean.assistant.completion.local.newline.LocalNewLineCompletionGetter;
import com.obrolin.intellij.lean.assistant.configuration.ObrolinJavaConfigurable;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.keymap.impl.ModifierKeyDoubleClickHandler;

import java.awt.event.KeyEvent;

public class JavaStartupActivity implements ObrolinStartupActivity {

    /**
     * Passed as the action key code in every double-click registration below, together with
     * KeyEvent.VK_CONTROL as the modifier.
     */
    private static final int BARE_MODIFIER_DOUBLE_CLICK_ACTION_KEY_CODE = -1;

    @Override
    public void runOneTimeActivity() {
        ServiceManager.getService(ObrolinConfigurationService.class)
                .addConfigurationSection(new ObrolinJavaConfigurable());

        // Applies the persisted choice at startup, and the subscription below handles later
        // changes. RunAnything is unregistered before the search action is registered, so that
        // double-Ctrl triggers the search action.
        if (ObrolinPersistentState.getInstance().getState().isOverrideDoubleCtrlOpenSearch()) {
            ModifierKeyDoubleClickHandler.getInstance().unregisterAction("RunAnything");
            ModifierKeyDoubleClickHandler.getInstance().registerAction("ObrolinLeanSearchCrossRefAction", KeyEvent.VK_CONTROL, BARE_MODIFIER_DOUBLE_CLICK_ACTION_KEY_CODE, false);
        }

        // Each change swaps the binding in both directions. Turning the override off unregisters
        // the search action and registers RunAnything for double-Ctrl again.
        ObrolinJavaConfigurable.subscribeToConfigurationEvents(shouldOverride -> {
            if (shouldOverride) {
                ModifierKeyDoubleClickHandler.getInstance().unregisterAction("RunAnything");
                ModifierKeyDoubleClickHandler.getInstance().registerAction("ObrolinLeanSearchCrossRefAction", KeyEvent.VK_CONTROL, BARE_MODIFIER_DOUBLE_CLICK_ACTION_KEY_CODE, false);
            } else {
                ModifierKeyDoubleClickHandler.getInstance().unregisterAction("ObrolinLeanSearchCrossRefAction");
                ModifierKeyDoubleClickHandler.getInstance().registerAction("RunAnything", KeyEvent.VK_CONTROL, BARE_MODIFIER_DOUBLE_CLICK_ACTION_KEY_CODE, false);
            }
        });

        // The model file is loaded only when new-line-by-prefix completion is active.
        if (ObrolinUtils.isNewLineByPrefixActive()) {
            LocalNewLineCompletionGetter.init("model.bin");
        }
    }
}
