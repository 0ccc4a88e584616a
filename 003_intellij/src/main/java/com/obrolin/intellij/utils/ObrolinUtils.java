/*
 * Shared IDE helpers: a logger named "Obrolin" that is set to log every level and wrapped once in
 * an ObrolinIntellijLogger, two ways to show a fading HTML balloon, and lookups of the plugin's
 * version and the IDE's version name. The static block runs when the class is first used, so LOG's
 * level and the wrapper are both set before any caller can reach them. The two balloon helpers
 * differ only in their anchor: the status bar of the event's project, or a given component.
 */
package com.obrolin.intellij.utils;

import com.obrolin.intellij.view.ObrolinToolWindowFactory;
import com.obrolin.service.connector.ObrolinLogger;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataKeys;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.ui.awt.RelativePoint;

import javax.swing.JComponent;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObrolinUtils {

    public static final Logger LOG = Logger.getInstance("Obrolin");

    private static ObrolinLogger logger;

    static {
        // Level.ALL lets messages of every level through this logger.
        LOG.setLevel(Level.ALL);
        logger = new ObrolinIntellijLogger(LOG);
    }

    @Nullable
    public static Balloon showBalloonPopup(@NotNull final AnActionEvent actionEvent, @NotNull final String htmlText, MessageType messageType) {

        // The project comes from the action's data context; when it has no status bar, no balloon
        // is shown and null is returned.
        final StatusBar statusBar = WindowManager.getInstance().getStatusBar(DataKeys.PROJECT.getData(actionEvent.getDataContext()));
        if (statusBar == null) {
            return null;
        }
        final Balloon balloon = JBPopupFactory.getInstance()
                .createHtmlTextBalloonBuilder(htmlText, messageType, null)
                .setFadeoutTime(7500)
                .createBalloon();
        // Anchored at the centre of the status bar component, with the balloon placed to its
        // right.
        balloon.show(RelativePoint.getCenterOf(statusBar.getComponent()), Balloon.Position.atRight);
        return balloon;
    }

    @NotNull
    public static Balloon showBalloonPopup(@NotNull final JComponent where, @NotNull final String htmlText, MessageType messageType) {

        final Balloon balloon = JBPopupFactory.getInstance()
                .createHtmlTextBalloonBuilder(htmlText, messageType, null)
                .setFadeoutTime(7500)
                .createBalloon();
        balloon.show(RelativePoint.getCenterOf(where), Balloon.Position.atRight);
        return balloon;
    }

    @NotNull
    public static String getPluginVersion() {
        final String ret;
        // The plugin is identified through the class that owns the tool window factory; with no
        // descriptor the version reads "unknown".
        PluginId pluginId = PluginManager.getPluginByClassName(ObrolinToolWindowFactory.class.getName());
        IdeaPluginDescriptor plugin = PluginManager.getPlugin(pluginId);
        if (plugin != null) {
            ret = plugin.getVersion();
        } else {
            ret = "unknown";
        }
        return ret;
    }

    public static String getVersionName() {
        final ApplicationInfo instance = ApplicationInfo.getInstance();
        String ret = instance.getVersionName();
        // Falls back to "IDE" when the application reports no version name.
        if (ret == null) {
            ret = "IDE";
        }
        return ret;
    }

    public static ObrolinLogger getLogger() {
        return logger;
    }
}
