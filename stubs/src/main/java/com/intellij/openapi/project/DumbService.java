// Stand-in for IntelliJ IDEA: indexing state; the stand-in never indexes, so it is always smart.
package com.intellij.openapi.project;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Computable;

import javax.swing.JComponent;

/**
 * Never dumb, unlike IntelliJ while indexing: isDumb gives false and smart-mode calls never wait.
 */
public class DumbService {
    private static final DumbService INSTANCE = new DumbService();

    public static DumbService getInstance(Project project) {
        return INSTANCE;
    }

    public static boolean isDumb(Project project) {
        return false;
    }

    public void smartInvokeLater(Runnable runnable) {
        ApplicationManager.getApplication().invokeLater(runnable);
    }

    public void runWhenSmart(Runnable runnable) {
        runnable.run();
    }

    public <T> T runReadActionInSmartMode(Computable<T> computable) {
        return computable.compute();
    }

    public void makeDumbAware(JComponent component, Disposable parent) {
    }

    public boolean isDumb() {
        return false;
    }

    public void showDumbModeNotification(String message) {
        System.out.println("[notification] " + message);
    }
}
