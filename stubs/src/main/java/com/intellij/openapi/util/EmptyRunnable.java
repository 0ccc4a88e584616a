// Stand-in for IntelliJ IDEA: a runnable that does nothing.
package com.intellij.openapi.util;

public class EmptyRunnable implements Runnable {
    private static final EmptyRunnable INSTANCE = new EmptyRunnable();

    public static Runnable getInstance() {
        return INSTANCE;
    }

    @Override
    public void run() {
    }
}
