/*
 * Records, in a concurrent set of class names, which startup activities have already run, so a
 * one-time step runs once per lifetime of this service; dispose empties the set.
 */
package com.obrolin.intellij.common.core;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.util.containers.ContainerUtil;

import java.util.Set;

public class InvokedStartupActivities implements Disposable {

    private final Set<String> activities = ContainerUtil.newConcurrentSet();

    public static InvokedStartupActivities getInstance() {
        return ServiceManager.getService(InvokedStartupActivities.class);
    }

    /**
     * Returns true only for the first add of a given class name; later adds of the same class
     * return false.
     */
    public boolean addActivity(Class<? extends ObrolinStartupActivity> activity) {
        return activities.add(activity.getName());
    }

    public boolean wasInvoked(Class<? extends ObrolinStartupActivity> activity) {
        return activities.contains(activity.getName());
    }

    @Override
    public void dispose() {
        activities.clear();
    }
}
