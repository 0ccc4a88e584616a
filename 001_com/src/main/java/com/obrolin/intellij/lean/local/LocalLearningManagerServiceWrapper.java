/*
 * Implements LocalLearningManagerService for one project by building a LocalLearningManagerImpl in
 * the constructor. The last-run date, the start of learning and the running status are all
 * forwarded to it unchanged.
 */
package com.obrolin.intellij.lean.local;

import com.obrolin.intellij.common.local.LocalLearningManagerService;
import com.obrolin.intellij.common.local.RunningStatus;
import com.intellij.openapi.project.Project;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import unnamed.LocalLearningManagerImpl;

public class LocalLearningManagerServiceWrapper implements LocalLearningManagerService {
    /**
     * Set once in the constructor, so every call on this wrapper reaches the same manager.
     */
    private LocalLearningManagerService delegate;

    public LocalLearningManagerServiceWrapper(@NotNull Project project) {
        delegate = new LocalLearningManagerImpl(project);
    }

    @Override
    public Date getLastRun() {
        return delegate.getLastRun();
    }

    @Override
    public void runLocalLearning() {
        delegate.runLocalLearning();
    }

    @NotNull
    @Override
    public RunningStatus getRunningStatus() {
        return delegate.getRunningStatus();
    }
}
