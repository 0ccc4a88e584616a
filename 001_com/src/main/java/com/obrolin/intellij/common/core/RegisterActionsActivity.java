/*
 * As a one-time startup step, adds plugin actions to the group registered as ObrolinActionsGroup:
 * the performance-report action when that setting is enabled, then a separator. Errors are logged
 * rather than thrown.
 */
package com.obrolin.intellij.common.core;

import com.obrolin.intellij.common.statistics.performance.CreateReportAction;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DefaultActionGroup;

import java.util.function.Supplier;

public class RegisterActionsActivity implements ObrolinStartupActivity {
    public static final String CODTA_ACTIONS_GROUP_ID = "ObrolinActionsGroup";

    private static final String CLEAR_CACHE_ACTION_ID = "ObrolinClearCache";
    private static final String CREATE_PERFORMANCE_REPORT_ACTION_ID = "ObrolinCreatePerformanceReport";

    @Override
    public void runOneTimeActivity() {
        try {
            ActionManager actionManager = ActionManager.getInstance();
            // If the id is not registered the group is null, so the later calls throw, and the
            // catch logs it.
            final DefaultActionGroup obrolinActionsGroup = (DefaultActionGroup) actionManager.getAction(CODTA_ACTIONS_GROUP_ID);

            if (ObrolinUtils.isPerformanceStatisticsReportEnabled()) {
                addAction(actionManager, obrolinActionsGroup, CREATE_PERFORMANCE_REPORT_ACTION_ID, CreateReportAction::new);
            }

            // The separator is added even when no action was added.
            obrolinActionsGroup.addSeparator();
        } catch (Throwable throwable) {
            ObrolinUtils.LOG.warn("Failed to register Obrolin action", throwable);
        }
    }

    private static void addAction(ActionManager actionManager, DefaultActionGroup actionsGroup, String actionId, Supplier<AnAction> actionSupplier) {
        // An id already registered with ActionManager is skipped, so a repeated run neither
        // registers nor adds it twice.
        if (actionManager.getAction(actionId) == null) {
            AnAction action = actionSupplier.get();
            actionManager.registerAction(actionId, action);
            actionsGroup.add(action);
        }
    }

}
