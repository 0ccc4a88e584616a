/*
 * When the button fires, sets the given settings controls back to their defaults: the host combo
 * to the default host and the usages checkbox cleared. It then asks the look-and-feel manager to
 * refresh the UI. Only the controls change here, not any stored setting.
 */
package com.obrolin.intellij.settings;

import com.obrolin.service.connector.ConnectorSettings;
import com.intellij.ide.ui.LafManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;

class RestoreDefaultsButtonListener implements ActionListener {
    private final JComboBox hostName;
    private final JCheckBox usagesCheckbox;

    public RestoreDefaultsButtonListener(JComboBox myHostName, JCheckBox internalUsagesCheckBox) {
        this.hostName = myHostName;
        this.usagesCheckbox = internalUsagesCheckBox;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        LafManager lafManager = LafManager.getInstance();
        hostName.setSelectedItem(ConnectorSettings.Host.DEFAULT_HOST);
        usagesCheckbox.setSelected(false);

        lafManager.updateUI();
    }
}
