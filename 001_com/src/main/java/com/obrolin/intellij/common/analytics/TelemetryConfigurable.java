/*
 * A settings page titled Telemetry whose panel comes from ObrolinTelemetryConfigurationSection.
 * isModified always returns false and apply does nothing, so the platform never treats this page
 * as having changes to save.
 */
package com.obrolin.intellij.common.analytics;

import com.intellij.openapi.options.Configurable;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

public class TelemetryConfigurable implements Configurable {
    @Nls(capitalization = Nls.Capitalization.Title)
    @Override
    public String getDisplayName() {
        return "Telemetry";
    }

    @Override
    public @Nullable JComponent createComponent() {
        return new ObrolinTelemetryConfigurationSection().getContentPane();
    }

    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    public void apply() {
    }
}
