// Stand-in for IntelliJ IDEA: the extension that gives a project's status bar a widget.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public interface StatusBarWidgetProvider {
    StatusBarWidget getWidget(Project project);

    String getAnchor();
}
