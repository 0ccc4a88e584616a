// Stand-in for IntelliJ IDEA: the project's inspection manager and its running global inspection contexts.
package com.intellij.codeInspection.ex;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.ui.content.ContentManager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class InspectionManagerEx extends InspectionManager {
    private final Project project;
    private final Set<GlobalInspectionContextImpl> runningContexts = ConcurrentHashMap.newKeySet();

    public InspectionManagerEx(Project project) {
        this.project = project;
    }

    public Project getProject() {
        return project;
    }

    /**
     * A new value on each call, unlike IntelliJ, which keeps one.
     */
    public NotNullLazyValue<ContentManager> getContentManager() {
        return new NotNullLazyValue<>();
    }

    public Set<GlobalInspectionContextImpl> getRunningContexts() {
        return runningContexts;
    }
}
