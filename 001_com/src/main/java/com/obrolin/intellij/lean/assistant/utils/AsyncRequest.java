/*
 * Runs a request on a pooled background thread, then passes the callback to the UI thread only
 * after the request returns normally; run can be called more than once.
 */
package com.obrolin.intellij.lean.assistant.utils;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.util.ui.UIUtil;

public class AsyncRequest {
    final Runnable request;
    final Runnable callback;

    public AsyncRequest(Runnable request, Runnable callback) {
        this.request = request;
        this.callback = callback;
    }

    public void run() {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            request.run();
            UIUtil.invokeLaterIfNeeded(callback);
        });
    }
}
