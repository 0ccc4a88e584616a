// Stand-in for IntelliJ IDEA: a project's keyboard focus.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import java.awt.Component;

public class IdeFocusManager {
    private static final IdeFocusManager INSTANCE = new IdeFocusManager();

    public static IdeFocusManager getInstance(Project project) {
        return INSTANCE;
    }

    public void requestFocus(Component component, boolean forced) {
        component.requestFocus();
    }

    /**
     * Runs at once; IntelliJ waits until pending focus requests settle.
     */
    public void doWhenFocusSettlesDown(Runnable runnable) {
        runnable.run();
    }
}
