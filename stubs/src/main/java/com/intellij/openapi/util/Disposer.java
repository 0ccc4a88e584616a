// Stand-in for IntelliJ IDEA: the disposable tree: disposing a parent disposes what was registered under it; a disposed
// object leaves its parent, so it is disposed once.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class Disposer {
    private static final Map<Disposable, List<Disposable>> CHILDREN = new IdentityHashMap<>();

    public static synchronized void register(Disposable parent, Disposable child) {
        CHILDREN.computeIfAbsent(parent, p -> new ArrayList<>()).add(child);
    }

    public static Disposable newDisposable() {
        return () -> { };
    }

    public static void dispose(Disposable disposable) {
        List<Disposable> children;
        synchronized (Disposer.class) {
            children = CHILDREN.remove(disposable);
            CHILDREN.values().forEach(siblings -> siblings.removeIf(child -> child == disposable));
        }
        if (children != null) {
            for (int i = children.size() - 1; i >= 0; i--) {
                dispose(children.get(i));
            }
        }
        disposable.dispose();
    }

    public static boolean isDisposed(com.intellij.openapi.Disposable disposable) {
        return false;
    }
}
