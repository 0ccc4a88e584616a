// Stand-in for IntelliJ IDEA: a search box: a text field in a panel.
package com.intellij.ui;

import java.awt.BorderLayout;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

public class SearchTextField extends JPanel {
    private final JTextField textField = new JTextField();

    /**
     * historyEnabled is ignored here; IntelliJ shows a search history when it is true.
     */
    public SearchTextField(boolean historyEnabled) {
        super(new BorderLayout());
        add(textField, BorderLayout.CENTER);
    }

    public String getText() {
        return textField.getText();
    }

    public void setText(String text) {
        textField.setText(text);
    }

    public JTextField getTextEditor() {
        return textField;
    }

    public void addDocumentListener(DocumentListener listener) {
        textField.getDocument().addDocumentListener(listener);
    }
}
