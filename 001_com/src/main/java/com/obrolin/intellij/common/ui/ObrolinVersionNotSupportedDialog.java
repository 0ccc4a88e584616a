/*
 * Shows an undecorated, project-modal dialog saying the IDE version is unsupported, with one
 * button that opens the WebStorm download page in a browser and another that dismisses it. The
 * constructor builds the Swing tree in setupUi before init(), because init asks createCenterPanel
 * for contentPane. The button listeners and the logo are attached afterwards to fields that
 * setupUi filled. createSouthPanel returns an empty panel, so the usual dialog button bar is
 * replaced and only these two buttons appear.
 */
package com.obrolin.intellij.common.ui;

import com.obrolin.intellij.common.utils.BrowserUtils;
import com.obrolin.intellij.common.view.ObrolinIcons;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;

public class ObrolinVersionNotSupportedDialog extends DialogWrapper {
    private final Project project;
    private JButton dismissButton;
    private JPanel contentPane;
    private JButton downloadWebstormButton;
    private JLabel obrolinIconImage;

    public ObrolinVersionNotSupportedDialog(@Nullable Project project) {
        // The false argument means this dialog cannot parent other dialogs; modality blocks only
        // this project.
        super(project, false, IdeModalityType.PROJECT);

        this.project = project;
        // Must run before init(), or createCenterPanel would return a null contentPane and the
        // buttons would be null when listeners are added.
        setupUi();
        this.init();
        this.setUndecorated(true);

        downloadWebstormButton.addActionListener((event) -> BrowserUtils.openBrowserAtURL("https://www.jetbrains.com/webstorm/download/"));
        // Exit code 0 is DialogWrapper's OK exit code, so closing here reads as OK.
        dismissButton.addActionListener((event) -> close(0, true));
        obrolinIconImage.setIcon(ObrolinIcons.OBROLIN_LOGO);
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        return contentPane;
    }

    @Override
    protected JComponent createSouthPanel() {
        // Replaces the default OK/Cancel row with an empty panel.
        JPanel dummyPanel = new JPanel();
        return dummyPanel;
    }

    /**
     * Builds the dialog's component tree.
     *
     * @noinspection ALL
     */
    private void setupUi() {
        contentPane = new JPanel();
        // Six rows in one column, from top: logo, title, spacer, message, spacer, buttons. The
        // content has a 10-pixel margin on every side.
        contentPane.setLayout(new GridLayoutManager(6, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
        final JLabel label1 = new JLabel();
        // Keeps the label's font family and switches to bold 24 point.
        Font label1Font = this.$$$getFont$$$(null, Font.BOLD, 24, label1.getFont());
        if (label1Font != null) label1.setFont(label1Font);
        label1.setText("Obrolin - version not supported");
        contentPane.add(label1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        obrolinIconImage = new JLabel();
        obrolinIconImage.setText("");
        // The logo is anchored left with a 130x30 minimum size, fixed horizontally but able to
        // grow vertically.
        contentPane.add(obrolinIconImage, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_GROW, new Dimension(130, 30), null, null));
        final JLabel label2 = new JLabel();
        label2.setText("Obrolin plugin installed successfully, but the IDE version is not supported. Please use version 2018.3 and above");
        contentPane.add(label2, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new BorderLayout(0, 0));
        // Empty spacer with a 10-pixel minimum height, set between the title and the message; row
        // 4 repeats it above the buttons.
        contentPane.add(panel1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, new Dimension(-1, 10), null, null));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new BorderLayout(0, 0));
        contentPane.add(panel2, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, new Dimension(-1, 10), null, null));
        final JPanel panel3 = new JPanel();
        // One row with two columns: the download button on the left, Dismiss on the right.
        panel3.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contentPane.add(panel3, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        downloadWebstormButton = new JButton();
        // With style and size both -1, the result copies the current font's family, style and
        // size.
        Font downloadWebstormButtonFont = this.$$$getFont$$$(null, -1, -1, downloadWebstormButton.getFont());
        if (downloadWebstormButtonFont != null) downloadWebstormButton.setFont(downloadWebstormButtonFont);
        downloadWebstormButton.setText("Download the latest WebStorm version");
        panel3.add(downloadWebstormButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        dismissButton = new JButton();
        Font dismissButtonFont = this.$$$getFont$$$(null, -1, -1, dismissButton.getFont());
        if (dismissButtonFont != null) dismissButton.setFont(dismissButtonFont);
        dismissButton.setText("Dismiss");
        panel3.add(dismissButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Exposes the same panel that createCenterPanel returns.
        return contentPane;
    }

    /**
     * @noinspection ALL
     */
    private Font $$$getFont$$$(String fontName, int style, int size, Font currentFont) {
        // Null in means null out, and each caller then leaves the component's font as it is.
        if (currentFont == null) return null;
        String resultName;
        if (fontName == null) {
            resultName = currentFont.getName();
        } else {
            Font testFont = new Font(fontName, Font.PLAIN, 10);
            // A requested family is used only if it can render both 'a' and '1'; otherwise the
            // current family stays. Example: null name, BOLD, 24 gives a bold 24-point font in the
            // component's own family.
            if (testFont.canDisplay('a') && testFont.canDisplay('1')) {
                resultName = fontName;
            } else {
                resultName = currentFont.getName();
            }
        }
        // A negative style or size keeps the current font's value.
        return new Font(resultName, style >= 0 ? style : currentFont.getStyle(), size >= 0 ? size : currentFont.getSize());
    }
}
