/*
 * Swing panel with an "Authenticate" label above a text field, whose current text is read back as
 * the token.
 */
package com.obrolin.intellij.auth;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

public class ObrolinTokenPanel extends JPanel {

    private JPanel parent;
    @NotNull
    private final JTextField token;

    public ObrolinTokenPanel() {
        setLayout(new BorderLayout());
        JLabel desc = new JLabel("Authenticate");
        this.token = new JTextField();

        add(desc, BorderLayout.NORTH);
        // Added without a constraint, the field goes to the BorderLayout center and fills the
        // space below the label.
        add(this.token);
    }

    public String getToken(){
        return this.token.getText();
    }

}
