package com.obrolin.intellij.common.configuration;

import com.obrolin.intellij.common.utils.ObrolinPersistentState;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

/**
 * Flag whose on/off value is persisted by name; a false isRelevant check forces it off without
 * changing the stored value.
 */
public class FeatureFlagImpl implements FeatureFlag {
    private final String flagName;
    private final List<Runnable> stateChangeCallbacks = new ArrayList<>();
    private boolean isOn = false;

    public FeatureFlagImpl(String flagName) {
        this.flagName = flagName;
        // A stored value wins and defaultIsOn applies only when none exists. This runs inside the
        // constructor, so an override must not depend on subclass fields.
        this.isOn = ObrolinPersistentState.getInstance().isFeatureFlagOn(flagName).orElse(defaultIsOn());
    }

    /**
     * Runs the action at most once per flag name; the flag is marked tested even if the action
     * throws, so a failure is not retried.
     */
    protected void ifFirstTime(Runnable action) {
        if (!ObrolinPersistentState.getInstance().wasFeatureFlagTested(flagName)) {
            try {
                action.run();
            } finally {
                ObrolinPersistentState.getInstance().markFeatureFlagTested(flagName);
            }
        }
    }

    /**
     * Provides a negative indication that the feature is not applicable at all for the current IDE and OS.
     *
     * @return {@code true} if the feature might be applicable for the current configuration, {@code false} otherwise.
     */
    public boolean isRelevant() {
        return true;
    }

    /**
     * Provides a negative indication that the feature is not applicable at all for the current project.
     *
     * @param project The current project.
     * @return {@code true} if the feature might be applicable for the current project, {@code false} otherwise.
     */
    public boolean isRelevantFor(Project project) {
        return isRelevant();
    }

    protected boolean defaultIsOn() {
        return false;
    }

    @Override
    public boolean isOn() {
        // Irrelevance overrides the stored value without changing it.
        if (!isRelevant()) {
            return false;
        }

        return isOn;
    }

    @Override
    public boolean isOnFor(Project project) {
        if (!isRelevant()) {
            return false;
        }

        // Project conditions can only narrow the result, never turn an off flag on.
        if (!isRelevantFor(project)) {
            return false;
        }

        return isOn;
    }

    @Override
    public void setIsOn(boolean on) {
        // Setting the current value does nothing, so callbacks fire only on real changes; the new
        // value is persisted before they run.
        if (on != isOn) {
            ObrolinPersistentState.getInstance().setFeatureFlagOn(flagName, on);
            isOn = on;
            fireStateChanged();
        }
    }

    public synchronized void registerStateChangeCallback(Runnable listener) {
        stateChangeCallbacks.add(listener);
    }

    public synchronized void unregisterStateChangeCallback(Runnable listener) {
        stateChangeCallbacks.remove(listener);
    }

    private synchronized void fireStateChanged() {
        // Runs under this flag's lock, which the TextQueryRunnerService callback also takes; a
        // failing callback is logged and the rest still run.
        stateChangeCallbacks.forEach(callback -> {
            try {
                callback.run();
            } catch (Throwable t) {
                ObrolinUtils.LOG.warn("Failed to fire state changed for feature " + name(), t);
            }
        });
    }

    @Override
    public String name() {
        return flagName;
    }
}
