/*
 * Application-level entry point. Before the application loads, it subscribes itself to app
 * lifecycle events and a notifier to project events. When the app starts, it sets up error
 * reporting, stats and the lifetime listeners; when the app closes, it reports shutdown.
 */
package com.obrolin.intellij.common.core;

import com.obrolin.intellij.common.notifier.ObrolinAssistantNotifier;
import com.obrolin.intellij.common.utils.ObrolinAnonymousStats;
import com.obrolin.intellij.common.utils.ObrolinUpdateCheckerComponent;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.utils.ErrorReporter;
import com.intellij.ide.AppLifecycleListener;
import com.intellij.ide.ApplicationLoadListener;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.util.messages.MessageBusConnection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObrolinMain implements AppLifecycleListener, ApplicationLoadListener {

    /**
     * This will be invoked very early in IntelliJ's lifecycle.
     */
    @Override
    public void beforeApplicationLoaded(@NotNull Application application, @NotNull String configPath) {

        // No parent disposable is given to connect, so these subscriptions are not tied to any
        // disposable shown here.
        MessageBusConnection connection = application.getMessageBus().connect();

        connection.subscribe(AppLifecycleListener.TOPIC, this);
        connection.subscribe(ProjectManager.TOPIC, new ObrolinAssistantNotifier());
    }

    public void appStarting(@Nullable Project projectFromCommandLine) {

        try {
            String pluginVersion = ObrolinUtils.getPluginVersion();

            ErrorReporter.instance.init(pluginVersion);

            ObrolinAnonymousStats.startup();

            if (ObrolinUtils.hasMultiplePlugins()) {
                // This only sends an extra stats event, and startup continues either way.
                ObrolinAnonymousStats.hasMultiplePlugins();
            }

            LifecycleHelper.getInstance().initLifetimeListeners();
        } finally {
            // Placed in finally so the update checker starts even if an earlier step throws; that
            // exception still propagates afterwards.
            ObrolinUpdateCheckerComponent.INSTANCE.initialize();
        }
    }

    public void appWillBeClosed(boolean isRestart) {
        try {
            // Any throwable from the closing report is swallowed, so shutdown or restart goes
            // ahead.
            ObrolinAnonymousStats.closing(isRestart);
        } catch (Throwable e) {
            // Just make sure we won't crash here somehow
        }
    }
}
