/*
 * Registers the plugin's lifetime listeners and ties each one's teardown to this disposable
 * service through Disposer. The platform's disable-plugin listener hooks are found by reflection:
 * the constructor first looks for instance methods on PluginManager, then falls back to static
 * methods on PluginManagerCore. The pair that was found, together with the usePluginManager flag,
 * decides how later add and remove calls are invoked. initLifetimeListeners makes the Disposer
 * registrations, so the listeners it adds are released when this helper is disposed.
 */
package com.obrolin.intellij.common.core;

import com.obrolin.intellij.common.analytics.AnalyticsCopyPastePostProcessor;
import com.obrolin.intellij.common.analytics.UncaughtPluginExceptionHandler;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.utils.ObjectCommonUtils;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.ReflectionUtil;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LifecycleHelper implements Disposable {

    /**
     * True when the listener methods were found on PluginManager, so they are invoked on the
     * object from getInstance rather than statically.
     */
    private boolean usePluginManager;
    private Method addDisablePluginListenerMethod;
    private Method removeDisablePluginListenerMethod;
    private Method pluginManagerGetInstanceMethod;

    public static LifecycleHelper getInstance() {
        return ServiceManager.getService(LifecycleHelper.class);
    }

    public LifecycleHelper() {
        initializeMethods();
    }

    @SuppressWarnings("JavaReflectionMemberAccess")
    private void initializeMethods() {
        try {
            // A missing method yields null instead of an exception, and null here selects the
            // PluginManagerCore fallback.
            removeDisablePluginListenerMethod = getDisablePluginListenerMethod(PluginManager.class, "remove");
            if (removeDisablePluginListenerMethod == null) {
                removeDisablePluginListenerMethod = getDisablePluginListenerMethod(PluginManagerCore.class, "remove");
                addDisablePluginListenerMethod = getDisablePluginListenerMethod(PluginManagerCore.class, "add");
            } else {
                usePluginManager = true;
                addDisablePluginListenerMethod = getDisablePluginListenerMethod(PluginManager.class, "add");
                // Needed only in the PluginManager branch; canRegisterDisableListener checks that
                // it was found.
                pluginManagerGetInstanceMethod = ReflectionUtil.getDeclaredMethod(PluginManager.class, "getInstance");
            }
        } catch (Throwable throwable) {
            // A failure can leave some fields null, which makes canRegisterDisableListener false,
            // so the disable listener is skipped.
            ObrolinUtils.LOG.warn("Failed to initialize plugin listener methods", throwable);
        }
    }

    @Nullable
    @SuppressWarnings("JavaReflectionMemberAccess")
    private Method getDisablePluginListenerMethod(@NotNull Class<?> aClass, String operation) {
        // Builds addDisablePluginListener or removeDisablePluginListener and looks it up with a
        // single Runnable parameter.
        String methodName = operation + "DisablePluginListener";
        Method method = null;

        try {
            method = ReflectionUtil.getDeclaredMethod(aClass, methodName, Runnable.class);
        } catch (Throwable ignore) {
        }

        return method;
    }

    /**
     * The add and remove lookups must both have succeeded, and getInstance must also be present
     * when usePluginManager is set.
     */
    private boolean canRegisterDisableListener() {
        return addDisablePluginListenerMethod != null &&
                removeDisablePluginListenerMethod != null &&
                (!usePluginManager || pluginManagerGetInstanceMethod != null);
    }

    private void invokeDisableListenerMethod(@NotNull Method method, @NotNull Runnable listener) {
        try {
            if (usePluginManager) {
                // A null PluginManager instance skips the call without logging.
                PluginManager pluginManager = (PluginManager) pluginManagerGetInstanceMethod.invoke(null);
                if (pluginManager != null) {
                    method.invoke(pluginManager, listener);
                }
            } else {
                method.invoke(null, listener);
            }
        } catch (Throwable throwable) {
            // Failures are logged and not rethrown, so one failed registration does not stop
            // startup.
            ObrolinUtils.LOG.warn("Failed to invoke " + method.getName(), throwable);
        }
    }

    private void addDisablePluginListener(@NotNull Runnable listener) {
        invokeDisableListenerMethod(addDisablePluginListenerMethod, listener);
    }

    private void removeDisablePluginListener(@NotNull Runnable listener) {
        invokeDisableListenerMethod(removeDisablePluginListenerMethod, listener);
    }


    void initLifetimeListeners() {
        ObrolinPluginStateListener pluginStateListener = new ObrolinPluginStateListener();
        registerListener(pluginStateListener);

        if (canRegisterDisableListener()) {
            // The cast to Runnable makes T infer as Runnable, and the same lambda object is passed
            // to add now and to remove on disposal.
            registerListener((Runnable) pluginStateListener::pluginDisabledFired, this::addDisablePluginListener, this::removeDisablePluginListener);
        }

        registerListener(new UncaughtPluginExceptionHandler());

        AnalyticsCopyPastePostProcessor.initialize();
        // The copy-paste processor's resources are released when this helper is disposed.
        Disposer.register(this, AnalyticsCopyPastePostProcessor::releaseResources);
    }

    public void registerListener(@NotNull ObrolinListener listener) {
        listener.register();
        // Disposer calls the listener's dispose with this helper, and that dispose unregisters it.
        Disposer.register(this, listener);
    }

    public <T> void registerListener(@NotNull T listener, @NotNull Consumer<T> registerAction, @Nullable Consumer<T> unregisterAction) {
        registerAction.accept(listener);
        // With a null unregisterAction nothing is registered for disposal; otherwise disposal
        // calls it with the same listener object.
        ObjectCommonUtils.consumeIfNotNull(unregisterAction, unregisterAction1 -> Disposer.register(this, () -> unregisterAction1.accept(listener)));
    }

    public <T> void registerListener(@NotNull T listener, @NotNull Consumer<T> registerAction) {
        registerListener(listener, registerAction, null);
    }

    /**
     * Nothing is released directly here; Disposer disposes the children registered above along
     * with this parent.
     */
    @Override
    public void dispose() {
    }
}
