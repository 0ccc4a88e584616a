// Stand-in for IntelliJ IDEA: the application.
package com.intellij.openapi.application;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Condition;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface Application extends ComponentManager {
    boolean isUnitTestMode();

    boolean isDispatchThread();

    void invokeLater(Runnable runnable);

    void invokeLater(Runnable runnable, ModalityState state);

    void invokeLater(Runnable runnable, Condition<?> expired);

    void invokeAndWait(Runnable runnable);

    boolean isDisposeInProgress();

    Future<?> executeOnPooledThread(Runnable runnable);

    <T> Future<T> executeOnPooledThread(Callable<T> callable);

    void runReadAction(Runnable runnable);

    <T> T runReadAction(Computable<T> computation);

    void runWriteAction(Runnable runnable);

    <T> T runWriteAction(Computable<T> computation);

    long getIdleTime();
}
