// Stand-in for IntelliJ IDEA: a progress indicator that can be cancelled.
package com.intellij.openapi.progress.util;

import com.intellij.openapi.progress.ProgressIndicator;

public class ProgressIndicatorBase implements ProgressIndicator {
    private volatile boolean canceled;

    @Override
    public void cancel() {
        canceled = true;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }
}
