/*
 * Registry of settings sections, added one at a time and iterated together.
 */
package com.obrolin.intellij.common.configuration;

import com.intellij.openapi.options.Configurable;

public interface ObrolinConfigurationService {

  void addConfigurationSection(Configurable section);

  Iterable<Configurable> getAllSections();
}
