/*
 * Keeps one feature flag instance per class, keyed by class name, creating flags by reflection on
 * first request, and answers questions about flags recorded in persistent state. getFeatureFlag is
 * the only way flags enter the map, so getFeatureFlags returns a copy of the flags requested so
 * far. The nested startup activity records a was-on marker for every stored flag name whose
 * persisted state is on.
 */
package com.obrolin.intellij.common.configuration;

import com.obrolin.intellij.common.core.ObrolinStartupActivity;
import com.obrolin.intellij.common.utils.ObrolinPersistentState;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.util.ReflectionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class FeatureFlagService {
    /**
     * Keys are fully qualified class names, so each flag class maps to a single instance.
     */
    private Map<String, FeatureFlag> featureFlags = new HashMap<>();

    public static FeatureFlagService getInstance() {
        return ServiceManager.getService(FeatureFlagService.class);
    }

    private void registerFeatureFlag(@NotNull FeatureFlag featureFlag) {
        featureFlags.put(featureFlag.getClass().getName(), featureFlag);
    }

    @NotNull
    public List<FeatureFlag> getFeatureFlags() {
        return new ArrayList<>(featureFlags.values());
    }

    @NotNull
    public <T extends FeatureFlag> T getFeatureFlag(Class<T> aClass) {
        FeatureFlag featureFlag = featureFlags.get(aClass.getName());

        // Missing flags are created with ReflectionUtil.newInstance, which needs a constructor it
        // can call without arguments.
        if (featureFlag == null) {
            featureFlag = ReflectionUtil.newInstance(aClass);
            registerFeatureFlag(featureFlag);
        }

        return (T) featureFlag;  // featureFlags map guarantees aClass to FeatureFlag mapping
    }

    public Set<String> getEverUsedFlagNames() {
        return ObrolinPersistentState.getInstance().getState().featureFlags.keySet();
    }

    public boolean isFeatureFlagOn(@NotNull String flagName) {
        // Flags with no stored value count as off here, unlike FeatureFlagImpl, which falls back
        // to its own default.
        return ObrolinPersistentState.getInstance().isFeatureFlagOn(flagName).orElse(false);
    }

    public static class UsedFeatureFlagsMarker implements ObrolinStartupActivity {
        @Override
        public void runOneTimeActivity() {
            // Failures are logged and swallowed so startup continues.
            try {
                markTurnedOnFeatureFlagsAsUsed();
            } catch (Throwable throwable) {
                ObrolinUtils.LOG.warn("Cannot mark current on feature flags", throwable);
            }
        }

        private void markTurnedOnFeatureFlagsAsUsed() {
            ObrolinPersistentState persistentState = ObrolinPersistentState.getInstance();
            FeatureFlagService flagService = getInstance();
            flagService.getEverUsedFlagNames().stream()
                    .filter(flagService::isFeatureFlagOn)
                    .forEach(persistentState::markFeatureFlagWasOn);
        }
    }
}
