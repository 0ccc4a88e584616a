/*
 * A per-project component that manages an ObrolinStatusWidget in the status bar. When a project
 * opens, it creates the widget, attempts a login and installs the widget. When the project closes,
 * it removes the widget. Both steps are skipped in unit-test mode. The installed flag pairs
 * install with remove, so a second install, or a removal before any install, does nothing.
 */
package com.obrolin.intellij.ui;

import com.obrolin.intellij.utils.ObrolinUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.WindowManager;

import org.jetbrains.annotations.NotNull;

public class ObrolinNotifier implements ProjectComponent {
    private final Project project;
    private StatusBar statusBar;
    private ObrolinStatusWidget widget;

    /**
     * True only between a successful install and the next removal.
     */
    private boolean installed = false;


    public ObrolinNotifier(Project project) {
        this.project = project;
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
        return "obrolinNotifier";
    }

    @Override
    public void projectOpened() {
        if (ApplicationManager.getApplication().isUnitTestMode()) {
            return;
        }
        statusBar = WindowManager.getInstance().getStatusBar(project);
        // A missing status bar is only logged, and the widget is still created and installed.
        if (statusBar == null) {
            ObrolinUtils.LOG.info("ObrolinNotifier has null status bar for " + project);
        }
        widget = new ObrolinStatusWidget(project);
        // Login is attempted before the widget is installed.
        widget.attemptLogin();
        configureWidget();
    }

    @Override
    public void projectClosed() {
        if (ApplicationManager.getApplication().isUnitTestMode()) {
            return;
        }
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
        // Skipped when nothing was installed, for example in unit-test mode.
        if (installed) {
            ObrolinStatusWidget.removeStatusBarWidget(project, widget);
            installed = false;
        }
    }

    private void updateWidget() {
        statusBar.updateWidget(widget.ID());
    }
}
