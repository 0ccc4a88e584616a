/*
 * Builds the settings panel by stacking one wrapper per configuration section vertically, each
 * holding the component that its section creates.
 */
package com.obrolin.intellij.common.configuration;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ObrolinConfiguration {
  private JPanel contentPane;


  public ObrolinConfiguration() {
    // setupUi must run first because it creates contentPane; its grid layout is then replaced by a
    // vertical box layout.
    setupUi();

    ObrolinConfigurationService configurationService = ServiceManager.getService(ObrolinConfigurationService.class);

    contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));

    for (Configurable section: configurationService.getAllSections()) {
      ObrolinConfigurationSection configurationSection = new ObrolinConfigurationSection();
      configurationSection.setContent(section.createComponent());
      contentPane.add(configurationSection.getContentPane());
    }

    // A very tall strut takes the leftover height, so the sections stay packed at the top.
    contentPane.add(Box.createVerticalStrut(9999)); // filler below the sections
  }

  public JPanel getContentPane() {
    return contentPane;
  }

  private void setupUi() {
    contentPane = new JPanel();
    contentPane.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return contentPane;
  }
}
