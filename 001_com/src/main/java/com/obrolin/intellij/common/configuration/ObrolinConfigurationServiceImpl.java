/*
 * Collects settings sections in insertion order, adding the textual section first when that
 * completion mode is enabled and always adding the telemetry section.
 */
package com.obrolin.intellij.common.configuration;

import com.obrolin.intellij.common.analytics.TelemetryConfigurable;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.openapi.options.Configurable;

import java.util.ArrayList;
import java.util.List;

import unnamed.TextualConfigurable;

/**
 * Holds the settings sections; further sections can be added through {@link #addConfigurationSection(Configurable)}.
 */
public class ObrolinConfigurationServiceImpl implements ObrolinConfigurationService {

  private final List<Configurable> configurationSections = new ArrayList<>();
  public ObrolinConfigurationServiceImpl() {
    // Checked once at construction, so the section set does not follow later changes of this
    // setting.
    if (ObrolinUtils.isEnableJavaTextualCompletions()) {
      addConfigurationSection(new TextualConfigurable());
    }

    addConfigurationSection(new TelemetryConfigurable());
  }

  @Override
  public void addConfigurationSection(Configurable section) {
    configurationSections.add(section);
  }

  @Override
  public Iterable<Configurable> getAllSections() {
    // Returns the list itself, so sections added later show up in subsequent iterations.
    return configurationSections;
  }
}
