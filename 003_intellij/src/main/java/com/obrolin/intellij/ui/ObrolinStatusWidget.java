/*
 * Shows a status-bar icon and tooltip for the Obrolin login state, which lives in one volatile
 * flag. attemptLogin passes AsyncRequest two steps: a check that sets the flag, and a follow-up
 * that asks the status bar to redraw the widget. The redraw reads the flag again through getIcon
 * and getTooltipText. The static helpers add or remove a widget on a project's status bar and do
 * nothing when the project has none.
 */
package com.obrolin.intellij.ui;

import com.obrolin.intellij.common.auth.AuthTokenHandler;
import com.obrolin.intellij.connector.AsyncRequest;
import com.obrolin.intellij.core.Login;
import com.obrolin.intellij.utils.ObrolinUtils;
import com.obrolin.intellij.view.ObrolinIcons;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.openapi.wm.impl.status.EditorBasedWidget;
import com.intellij.util.Consumer;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Status-bar icon showing whether the user is logged in to Obrolin.
 */
public class ObrolinStatusWidget extends EditorBasedWidget implements StatusBarWidget.IconPresentation {
    /**
     * Written by the login check and read when the widget is painted, hence volatile. It stays
     * false until the first attemptLogin sets it.
     */
    private volatile boolean loggedIn;

    public ObrolinStatusWidget(@NotNull Project project) {
        super(project);
    }

    public static void installStatusBarWidget(@NotNull Project project, @NotNull StatusBarWidget widget) {
        StatusBar statusBar = WindowManager.getInstance().getStatusBar(project);
        if (statusBar == null) {
            ObrolinUtils.LOG.info("installStatusBarWidget got null status bar");
            return;
        }
        // The anchor places this widget just before the caret position widget.
        statusBar.addWidget(widget, "before Position", project);
    }

    public static void removeStatusBarWidget(@NotNull Project project, @NotNull StatusBarWidget widget) {
        StatusBar statusBar = WindowManager.getInstance().getStatusBar(project);
        if (statusBar != null) statusBar.removeWidget(widget.ID());
    }

    /**
     * Validates a newly entered token in the background, then shows the outcome.
     */
    public void attemptLogin() {
        new AsyncRequest(new Runnable() {
            @Override
            public void run() {
                // Both checks must pass. If the server rejects the request token, the handler is
                // not asked at all.
                loggedIn = Login.validateRequestToken() && AuthTokenHandler.instance().hasValidToken();
            }
        }, new Runnable() {
            @Override
            public void run() {
                // myStatusBar may be null before the widget is installed; then the flag changes
                // but nothing is redrawn.
                if (myStatusBar != null) myStatusBar.updateWidget(ID());
            }
        }).run();
    }

    @NotNull
    @Override
    public String ID() {
        // The class name is the ID, which removeStatusBarWidget uses to find the widget.
        return ObrolinStatusWidget.class.getName();
    }

    @Override
    public WidgetPresentation getPresentation() {
        return this;
    }

    @Override
    public WidgetPresentation getPresentation(@NotNull PlatformType type) {
        return this;
    }

    @Override
    public Icon getIcon() {
        return loggedIn ? ObrolinIcons.LOGGED_IN : ObrolinIcons.LOGGED_OUT;
    }

    @Override
    public String getTooltipText() {
        return loggedIn ? "Logged in to Obrolin" : "Not logged in to Obrolin";
    }

    @Override
    public Consumer<MouseEvent> getClickConsumer() {
        return null;
    }
}
