/*
 * Runs a request off the UI thread, then runs its callback on the Swing event thread.
 */
package com.obrolin.intellij.connector;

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
        ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
            public void run() {
                request.run();
                // Reached only if the request returns without throwing. From a pooled thread this
                // posts the callback to the event dispatch thread, so the callback never runs on
                // the worker.
                UIUtil.invokeLaterIfNeeded(new Runnable() {
                    @Override
                    public void run() {
                        callback.run();
                    }
                });
            }
        });
    }
}
