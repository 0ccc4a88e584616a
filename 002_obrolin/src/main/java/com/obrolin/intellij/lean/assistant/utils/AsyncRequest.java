/*
 * Runs request on a pooled background thread, then callback on the Swing event thread; callback
 * runs only if request returns without throwing.
 */
package com.obrolin.intellij.lean.assistant.utils;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.util.ui.UIUtil;

public class AsyncRequest {

    final Runnable request;
    final Runnable callback;

    public AsyncRequest(Runnable request, Runnable callBack) {
        this.request = request;
        this.callback = callBack;
    }

    public void run() {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            request.run();
            UIUtil.invokeLaterIfNeeded(callback);
        });
    }

}
