/*
 * Older JavaScript settings panel that adds a deep-completions checkbox, a data-sharing notice and
 * a privacy link under the JavaScript support checkbox. The constructor builds the form, wires the
 * link and both checkbox listeners, then calls updateUI to load the current state. The listeners
 * write straight to JavaScriptBetaManager and the shared FeatureFlagImpl and log the change to
 * anonymous stats. updateUI then reads those values back, so the stored settings, not the widgets,
 * decide what is shown.
 */
package com.obrolin.intellij.javascript.configuration;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.configuration.FeatureFlagImpl;
import com.obrolin.intellij.common.javascript.JavaScriptBetaManager;
import com.obrolin.intellij.common.utils.BrowserUtils;
import com.obrolin.intellij.common.utils.ObrolinAnonymousStats;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.ui.components.labels.LinkLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class ObrolinJavaScriptConfigurationSection {
    private JPanel contentPane;
    private JCheckBox enableJSSupport;
    private JCheckBox enableJSDeepCompletions;
    private LinkLabel deepCompletionsPrivacyLink;
    private JLabel jsDeepCompletionsNotice;

    /**
     * Flag object passed in by the configurable; updateUI reads its on and relevant state, and
     * both listeners write to it.
     */
    private FeatureFlagImpl jsDeepCompletions;

    public ObrolinJavaScriptConfigurationSection(FeatureFlagImpl jsDeepCompletions) {
        this.jsDeepCompletions = jsDeepCompletions;
        $$$setupUI$$$();
        // Clears the link's icon so only the text shows.
        deepCompletionsPrivacyLink.setIcon(null);
        deepCompletionsPrivacyLink.setListener((aSource, aLinkData) -> {
            try {
                // Any failure while opening the browser or logging is caught and logged as a
                // warning, so it does not escape the Swing listener.
                BrowserUtils.openBrowserAtURL(AssistantBridge.AssistantConnector.getBase() + "/code-privacy#deep-completions");
                ObrolinAnonymousStats.codePrivacy("settings", "deepCompletions");
            } catch (Throwable t) {
                ObrolinUtils.LOG.warn("Failed to open deep privacy link", t);
            }
        }, null);
        enableJSSupport.addActionListener(e -> {
            boolean selected = enableJSSupport.isSelected();

            if (selected) {
                boolean isJSSupported = ObrolinUtils.isJavaScriptPermitted();
                if (!isJSSupported) {
                    String message = "Acme for Javascript is not supported for this version of " + ApplicationInfo.getInstance().getVersionName() + ". Please upgrade";
                    JOptionPane.showMessageDialog(contentPane, message, "Version not supported", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                JavaScriptBetaManager.setIsInBeta(true, "configuration");
            } else {
                JavaScriptBetaManager.setIsInBeta(false, "configuration");
                // Switching JavaScript off always clears deep completions too.
                jsDeepCompletions.setIsOn(false);
            }
            ObrolinAnonymousStats.configurationChanged("enable_js", selected);
            // Reloads every widget from stored state, which also enables or greys out the
            // deep-completions controls to match the new beta state.
            updateUI();
        });

        enableJSDeepCompletions.addActionListener(e -> {
            boolean selected = enableJSDeepCompletions.isSelected();
            // Writes the flag directly; updateUI only enables this checkbox while JavaScript beta
            // is on.
            jsDeepCompletions.setIsOn(selected);
            ObrolinAnonymousStats.configurationChanged("enable_deep_completions", selected);
        });

        updateUI();
    }

    private void updateUI() {
        contentPane.setVisible(false);
        boolean isPermitted = ObrolinUtils.isJavaScriptPermitted();
        if (isPermitted) {
            contentPane.setVisible(true);
            // Visibility follows isRelevant and enabled state follows the beta state: relevant but
            // not in beta leaves the checkbox, notice and link shown but greyed out, while not
            // relevant hides all three.
            boolean inBeta = JavaScriptBetaManager.isInBetaState();
            enableJSSupport.setSelected(inBeta);
            enableJSDeepCompletions.setSelected(jsDeepCompletions.isOn());
            enableJSDeepCompletions.setVisible(jsDeepCompletions.isRelevant());
            jsDeepCompletionsNotice.setVisible(jsDeepCompletions.isRelevant());
            deepCompletionsPrivacyLink.setVisible(jsDeepCompletions.isRelevant());
            enableJSDeepCompletions.setEnabled(inBeta);
            jsDeepCompletionsNotice.setEnabled(inBeta);
            deepCompletionsPrivacyLink.setEnabled(inBeta);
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
        // Four rows by two columns with 5 px insets at top and bottom.
        contentPane.setLayout(new GridLayoutManager(4, 2, new Insets(5, 0, 5, 0), -1, -1, false, false));
        enableJSSupport = new JCheckBox();
        enableJSSupport.setText("Enable JavaScript support");
        contentPane.add(enableJSSupport, new GridConstraints(0, 0, 1, 2, 8, 0, 3, 0, null, null, null));
        enableJSDeepCompletions = new JCheckBox();
        // This initial selection is overwritten by updateUI from the flag's isOn value.
        enableJSDeepCompletions.setSelected(true);
        enableJSDeepCompletions.setText("Enable Deep Completions (beta)");
        // Row 1 with an indent of 2, so it sits under the JavaScript checkbox, which spans both
        // columns of row 0.
        contentPane.add(enableJSDeepCompletions, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null, 2));
        JPanel separatorPanel = new JPanel();
        separatorPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        // The separator sits in row 3 with a minimum height of 20 and no minimum width (-1).
        contentPane.add(separatorPanel, new GridConstraints(3, 0, 1, 1, 0, 3, 3, 3, new Dimension(-1, 20), null, null));
        separatorPanel.add(new JSeparator(), new GridConstraints(0, 0, 1, 1, 0, 1, 6, 6, null, null, null));
        JPanel noticePanel = new JPanel();
        // Left-aligned flow with 4 px between the notice and the link and no vertical gap.
        noticePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 0));
        noticePanel.setEnabled(false);
        Font noticePanelFont = $$$getFont$$$(null, -1, -1, noticePanel.getFont());
        if (noticePanelFont != null) {
            noticePanel.setFont(noticePanelFont);
        }
        // Notice row 2, indented by 4.
        contentPane.add(noticePanel, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null, 4));
        jsDeepCompletionsNotice = new JLabel();
        // Keeps the label's font family and size and only switches the style to italic.
        Font noticeFont = $$$getFont$$$(null, Font.ITALIC, -1, jsDeepCompletionsNotice.getFont());
        if (noticeFont != null) {
            jsDeepCompletionsNotice.setFont(noticeFont);
        }
        jsDeepCompletionsNotice.setText("By enabling you agree to send additional info to our server.");
        noticePanel.add(jsDeepCompletionsNotice);
        deepCompletionsPrivacyLink = new LinkLabel();
        Font linkFont = $$$getFont$$$(null, Font.ITALIC, -1, deepCompletionsPrivacyLink.getFont());
        if (linkFont != null) {
            deepCompletionsPrivacyLink.setFont(linkFont);
        }
        deepCompletionsPrivacyLink.setText(" Learn more");
        noticePanel.add(deepCompletionsPrivacyLink);
    }

    public JComponent $$$getRootComponent$$$() {
        return contentPane;
    }

    private Font $$$getFont$$$(String fontName, int style, int size, Font currentFont) {
        if (currentFont == null) {
            return null;
        }
        // A null font name keeps the current family; a named family is tested first and also falls
        // back to the current one when it cannot draw 'a' or '1'.
        String resultName = fontName;
        if (fontName == null) {
            resultName = currentFont.getName();
        } else {
            Font testFont = new Font(fontName, Font.PLAIN, 10);
            if (!testFont.canDisplay('a') || !testFont.canDisplay('1')) {
                resultName = currentFont.getName();
            }
        }
        // A negative style or size keeps the current value: (null, ITALIC, -1) on a plain 12 pt
        // font gives the same family in italic at 12 pt.
        return new Font(resultName, style >= 0 ? style : currentFont.getStyle(), size >= 0 ? size : currentFont.getSize());
    }
}
