// Stand-in for IntelliJ IDEA: the base of status bar widgets that belong to a project.
package com.intellij.openapi.wm.impl.status;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;

public abstract class EditorBasedWidget implements StatusBarWidget {
    protected final Project myProject;
    protected StatusBar myStatusBar;

    protected EditorBasedWidget(Project project) {
        myProject = project;
    }

    protected Project getProject() {
        return myProject;
    }

    @Override
    public void install(StatusBar statusBar) {
        myStatusBar = statusBar;
    }

    @Override
    public void dispose() {
        myStatusBar = null;
    }
}
