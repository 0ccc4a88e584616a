/*
 * Runs at application startup. It sets up error reporting with the plugin version, logs that
 * version, records startup statistics and registers one listener object for both plugin
 * install/uninstall events and plugin-disable events.
 */
package com.obrolin.intellij.lean.core;

import com.obrolin.intellij.common.utils.ErrorReporter;
import com.obrolin.intellij.common.utils.ObrolinAnonymousStats;
import com.obrolin.intellij.lean.utils.ObrolinUtils;
import com.intellij.ide.plugins.PluginInstaller;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.components.ApplicationComponent;

import org.jetbrains.annotations.NotNull;

public class ObrolinMain implements ApplicationComponent {

    @Override
    public void initComponent() {
        final String version = ObrolinUtils.getPluginVersion();
        ErrorReporter.instance.init(version);
        ObrolinUtils.LOG.info("==VERSION==" + version);
        ObrolinAnonymousStats.startup();

        if (ObrolinUtils.hasMultiplePlugins())
            ObrolinAnonymousStats.hasMultiplePlugins();

        // One instance serves both registrations; the disable callback is a method reference to it
        // rather than a PluginStateListener hook.
        ObrolinPluginStateListener stateListener = new ObrolinPluginStateListener();
        PluginInstaller.addStateListener(stateListener);
        PluginManagerCore.addDisablePluginListener(stateListener::pluginDisabledFired);
    }

    @Override
    public void disposeComponent() {
        //DO NOTHING
    }

    @NotNull
    @Override
    public String getComponentName() {
        return "ObrolinLeanMain";
    }
}
