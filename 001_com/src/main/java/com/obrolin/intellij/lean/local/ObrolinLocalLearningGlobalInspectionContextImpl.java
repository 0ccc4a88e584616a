/*
 * Extends the global inspection context to report completion to an optional callback.
 * notifyInspectionsFinished passes true to it, the second cleanup passes false, and any later
 * cleanup only logs a warning. Both paths hold the same lock, so callback invocations never
 * overlap, and any Throwable is logged rather than propagated.
 */
package com.obrolin.intellij.lean.local;

import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.analysis.AnalysisScope;
import com.intellij.codeInspection.ex.GlobalInspectionContextImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.ui.content.ContentManager;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObrolinLocalLearningGlobalInspectionContextImpl extends GlobalInspectionContextImpl {
    private final Consumer<Boolean> inspectionFinishedCallback;
    /**
     * Counts cleanups that got past the disposed-project check. It is never reset, so the
     * thresholds below apply over the whole life of this context.
     */
    private AtomicInteger cleanupCallCount = new AtomicInteger(0);
    private final ReentrantLock lock = new ReentrantLock();

    public ObrolinLocalLearningGlobalInspectionContextImpl(Project project, NotNullLazyValue<ContentManager> contentManager,
                                                          @Nullable Consumer<Boolean> inspectionFinishedCallback) {
        super(project, contentManager);
        this.inspectionFinishedCallback = inspectionFinishedCallback;

    }

    @Override
    protected void notifyInspectionsFinished(@NotNull AnalysisScope scope) {
        // The lock is shared with cleanup, so the callback is never running from both methods at
        // once.
        lock.lock();
        try {
            if (inspectionFinishedCallback != null) inspectionFinishedCallback.accept(true);
        } catch (Throwable e) {
            ObrolinUtils.LOG.warn("Error while notifying inspection finished. ", e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void cleanup() {
        // A disposed project returns before taking the lock and before counting, so such calls do
        // not advance the counter.
        if (getProject().isDisposed()) return;

        lock.lock();
        try {
            super.cleanup();

            // Counted only after super.cleanup returns, so if it throws, the count does not
            // advance. The first counted call gives 1 and does nothing more, the second gives 2
            // and passes false to the callback, and a third or later only logs a warning.
            int cleanupCallCount = this.cleanupCallCount.incrementAndGet();
            if (cleanupCallCount == 2) {
                if (inspectionFinishedCallback != null) inspectionFinishedCallback.accept(false);
            } else if (cleanupCallCount > 2) {
                String errorMsg = "Cleanup called more than twice on the same GlobalInspectionContext. " +
                        "This can get the user into a situation in which he can't invoke analyze anymore. ";
                ObrolinUtils.LOG.warn(errorMsg, new RuntimeException(errorMsg));
            }
        } catch (Throwable e) {
            ObrolinUtils.LOG.warn("Error while cleaning up global inspection context. ", e);
        } finally {
            lock.unlock();
        }
    }
}
