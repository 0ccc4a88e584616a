/*
 * Builds the deep completions settings UI by hand: a checkbox, an indented bold notice with a
 * Learn more link, and an empty spacer row below. The checkbox mirrors
 * TextualCompletionsFeatureFlag, read from the feature flag service. When the flag is relevant,
 * toggling the box writes the flag and the link opens the privacy page; otherwise the box is
 * disabled and the link gets no listener. syncCheckBox redraws the box from the flag, not from the
 * user's click.
 */
package unnamed;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.configuration.FeatureFlagService;
import com.obrolin.intellij.common.utils.BrowserUtils;
import com.obrolin.intellij.common.utils.ObrolinAnonymousStats;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.ui.components.labels.LinkLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class TextualSettingsPanel {
    /**
     * Package-private so TextualConfigurable can return it as the settings component.
     */
    JPanel panel;
    private JCheckBox deepCheckBox;
    private LinkLabel learnMoreLink;
    private final TextualCompletionsFeatureFlag flag;

    public TextualSettingsPanel() {
        JPanel panel = new JPanel();
        this.panel = panel;
        // Two rows: the deep completions section and the spacer panel.
        panel.setLayout(new GridLayoutManager(2, 1, new Insets(5, 0, 5, 0), -1, -1, false, false));
        JPanel deepCompletionsPanel;
        (deepCompletionsPanel = new JPanel()).setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel.add(deepCompletionsPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, new Dimension(-1, 20), (Dimension) null, (Dimension) null));
        JCheckBox checkBox = new JCheckBox();
        this.deepCheckBox = checkBox;
        checkBox.setText("Enable deep completions (beta)");
        deepCompletionsPanel.add(checkBox, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, (Dimension) null, (Dimension) null, (Dimension) null));
        JPanel indentPanel;
        (indentPanel = new JPanel()).setLayout(new GridLayoutManager(1, 1, new Insets(0, 27, 0, 0), -1, -1, false, false));
        deepCompletionsPanel.add(indentPanel, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, (Dimension) null, (Dimension) null, (Dimension) null));
        JPanel noticePanel;
        (noticePanel = new JPanel()).setLayout(new FlowLayout(1, 0, 0));
        indentPanel.add(noticePanel, new GridConstraints(0, 0, 1, 1, 8, 2, 3, 3, (Dimension) null, (Dimension) null, (Dimension) null));
        JLabel jLabel;
        Font font;
        // toBold returns null only for a null font, in which case the label keeps its default
        // font.
        if ((font = toBold((jLabel = new JLabel()).getFont())) != null) {
            jLabel.setFont(font);
        }

        jLabel.setText("By enabling you agree to send additional info to our server.");
        noticePanel.add(jLabel);
        LinkLabel linkLabel = new LinkLabel();
        this.learnMoreLink = linkLabel;
        if ((font = toBold(linkLabel.getFont())) != null) {
            linkLabel.setFont(font);
        }

        linkLabel.setText(" Learn more");
        noticePanel.add(linkLabel);
        JPanel spacerPanel;
        (spacerPanel = new JPanel()).setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel.add(spacerPanel, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, (Dimension) null, (Dimension) null, (Dimension) null));
        // Read once; the panel keeps this flag instance for its lifetime.
        this.flag = FeatureFlagService.getInstance().getFeatureFlag(TextualCompletionsFeatureFlag.class);
        if (this.flag.isRelevant()) {
            // The link's icon is removed and its listener set only in this branch.
            this.learnMoreLink.setIcon(null);
            this.learnMoreLink.setListener((linkLabel2, data) -> {
                try {
                    // The browser call and the stats call share one try, so when the browser
                    // cannot be opened the failure is logged and no stats event is sent.
                    BrowserUtils.openBrowserAtURL(AssistantBridge.AssistantConnector.getBase() + "/code-privacy#deep-completions");
                    ObrolinAnonymousStats.codePrivacy("settings", "deepCompletions");
                } catch (Throwable t) {
                    ObrolinUtils.LOG.warn("Failed to open deep privacy link", t);
                }

            }, (Object) null);
            this.deepCheckBox.addActionListener(event ->
                    {
                        boolean selected = deepCheckBox.isSelected();
                        // The change is reported before the flag is written, with the value the
                        // user clicked.
                        ObrolinAnonymousStats.configurationChanged("deep_completions", selected);
                        this.flag.setIsOn(selected);
                        // Re-reads the flag after writing it, so if setIsOn does not take the new
                        // value the box flips back to what the flag holds.
                        this.syncCheckBox();
                    }
            );
        } else {
            // The disabled box still shows the flag's current value through the syncCheckBox call
            // below.
            this.deepCheckBox.setEnabled(false);
        }

        this.syncCheckBox();
    }

    private void syncCheckBox() {
        this.deepCheckBox.setSelected(this.flag.isOn());
    }

    private static Font toBold(Font font) {
        if (font == null) {
            return null;
        } else {
            String name = font.getName();
            // Keeps the font's name and size but drops its other style bits and any extra
            // attributes.
            return new Font(name, Font.BOLD, font.getSize());
        }
    }
}
