/*
 * Settings page controller that passes every operation on to the sections held by the
 * configuration service. The form is built once per instance and returned from createComponent;
 * isModified is true when any section reports changes, apply applies each section in order, and
 * reset resets each one. show opens the IDE settings dialog at this page for a project.
 */
package com.obrolin.intellij.common.configuration;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.project.Project;

import java.util.stream.StreamSupport;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

  /**
 * Provides controller functionality for obrolin settings.
 */
public class ObrolinConfigurable implements Configurable {

  /**
   * Created along with the controller, so the form and its section components exist before
   * createComponent is called.
   */
  private final ObrolinConfiguration configurationForm = new ObrolinConfiguration();

  public ObrolinConfigurable() {}

  public static void show(Project proj) {
    ShowSettingsUtil.getInstance().showSettingsDialog(proj, ObrolinConfigurable.class);
  }

  @Nls(capitalization = Nls.Capitalization.Title)
  @Override
  public String getDisplayName() {
    return "Obrolin";
  }

  @Override
  @Nullable
  public JComponent createComponent() {
    return configurationForm.getContentPane();
  }

  @Override
  public boolean isModified() {
    return isModified(ServiceManager.getService(ObrolinConfigurationService.class));
  }

  @Override
  public void apply() throws ConfigurationException {
    apply(ServiceManager.getService(ObrolinConfigurationService.class));
  }

  @Override
  public void reset() {
    for (Configurable section: ServiceManager.getService(ObrolinConfigurationService.class).getAllSections()) {
      section.reset();
    }
  }

  private boolean isModified(ObrolinConfigurationService configurationService) {
    // Stops at the first modified section.
    return StreamSupport.stream(configurationService.getAllSections().spliterator(), false)
            .anyMatch(UnnamedConfigurable::isModified);
  }

  private void apply(ObrolinConfigurationService configurationService) throws ConfigurationException {
    // An exception from one section ends the loop, so later sections stay unapplied.
    for (Configurable section: configurationService.getAllSections()) {
      section.apply();
    }
  }
}
