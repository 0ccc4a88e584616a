// Stand-in for IntelliJ IDEA: the outcome of an asynchronous step.
package com.intellij.openapi.util;

public class ActionCallback {
    private volatile Boolean done;

    public void setDone() {
        if (done == null) done = true;
    }

    public void setRejected() {
        if (done == null) done = false;
    }

    public boolean isDone() {
        return Boolean.TRUE.equals(done);
    }

    public boolean isRejected() {
        return Boolean.FALSE.equals(done);
    }

    public boolean isProcessed() {
        return done != null;
    }
}
