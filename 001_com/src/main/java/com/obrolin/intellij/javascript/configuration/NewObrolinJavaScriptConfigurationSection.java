/*
 * Settings panel with a single checkbox that turns JavaScript support on or off. The constructor
 * builds the Swing components, attaches a listener and syncs the checkbox from the stored beta
 * state. The listener writes the new state to JavaScriptBetaManager, records the change in
 * anonymous stats, then calls updateUI so the box shows what was actually stored.
 */
package com.obrolin.intellij.javascript.configuration;

import com.obrolin.intellij.common.javascript.JavaScriptBetaManager;
import com.obrolin.intellij.common.utils.ObrolinAnonymousStats;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class NewObrolinJavaScriptConfigurationSection {
    private JPanel contentPane;
    private JCheckBox enableJSSupport;

    public NewObrolinJavaScriptConfigurationSection() {
        $$$setupUI$$$();
        enableJSSupport.addActionListener(e -> {
            boolean selected = enableJSSupport.isSelected();

            if (selected) {
                boolean isJSSupported = ObrolinUtils.isJavaScriptPermitted();
                // When the IDE version does not permit JavaScript, the warning is shown and the
                // handler returns before it changes the beta state or sends stats.
                if (!isJSSupported) {
                    String message = "Acme for Javascript is not supported for this version of " + ApplicationInfo.getInstance().getVersionName() + ". Please upgrade";
                    JOptionPane.showMessageDialog(contentPane, message, "Version not supported", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                JavaScriptBetaManager.setIsInBeta(true, "configuration");
            } else {
                JavaScriptBetaManager.setIsInBeta(false, "configuration");
            }
            ObrolinAnonymousStats.configurationChanged("enable_js", selected);
            updateUI();
        });

        updateUI();
    }

    private void updateUI() {
        // The panel is hidden first, so it only appears when JavaScript is permitted; the checkbox
        // is also disabled when the beta setting is not configurable.
        contentPane.setVisible(false);
        boolean isPermitted = ObrolinUtils.isJavaScriptPermitted();
        if (isPermitted) {
            contentPane.setVisible(true);
            enableJSSupport.setSelected(JavaScriptBetaManager.isInBetaState());
            if (!JavaScriptBetaManager.isInBetaConfigurable()) {
                enableJSSupport.setEnabled(false);
            }
        }
    }

    public JPanel getContentPane() {
        return contentPane;
    }

    // Builds the form's components and layout.
    private void $$$setupUI$$$() {
        contentPane = new JPanel();
        contentPane.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        enableJSSupport = new JCheckBox();
        enableJSSupport.setText("Enable JavaScript support");
        // Row 0, column 0, anchored west (8), no fill (0), can shrink and grow horizontally (3),
        // fixed vertically (0).
        contentPane.add(enableJSSupport, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    }

    public JComponent $$$getRootComponent$$$() {
        return contentPane;
    }
}
