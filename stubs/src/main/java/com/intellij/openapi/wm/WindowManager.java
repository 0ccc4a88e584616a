// Stand-in for IntelliJ IDEA: the IDE's windows; the stand-in has a status bar per project and no frames.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import java.awt.Window;

public abstract class WindowManager {
    public static WindowManager getInstance() {
        return com.intellij.openapi.application.ApplicationManager.getApplication().getService(WindowManager.class);
    }

    public abstract StatusBar getStatusBar(Project project);

    public Window suggestParentWindow(Project project) {
        return null;
    }

    public IdeFrame getIdeFrame(Project project) {
        return null;
    }

    public java.awt.Frame findVisibleFrame() {
        return null;
    }
}
