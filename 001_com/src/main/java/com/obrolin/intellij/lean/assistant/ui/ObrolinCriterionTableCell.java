/*
 * Builds a small panel that shows one search criterion as a short label followed by a red "x"
 * link, for use as a table cell. The label shows the simple class name, adding the method for
 * method criteria, and the tooltip shows the full key. Clicking the link removes the criterion
 * from the project's current stories query and reruns the search, or clears the stories when it is
 * the only criterion left. $$$setupUI$$$ creates the components, so it must run before the
 * constructor sets their text, colors and listeners.
 */
package com.obrolin.intellij.lean.assistant.ui;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.requests.QueryTrigger;
import com.obrolin.intellij.common.requests.StoriesEventBuilder;
import com.obrolin.intellij.common.requests.StoriesPayload;
import com.obrolin.intellij.common.view.ObrolinColors;
import com.obrolin.intellij.lean.assistant.actions.ObrolinSearchActionPerformer;
import com.intellij.openapi.project.Project;
import com.intellij.ui.JBColor;
import com.intellij.ui.components.labels.LinkLabel;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.lang.ArrayUtils;
import org.jetbrains.annotations.NotNull;

public class ObrolinCriterionTableCell implements ObrolinJBTableCell {
    private JPanel contentPane;
    private JLabel conditionDescriptionLabel;
    private LinkLabel xLinkLabel;

    private final StoriesPayload.Criterion criterion;

    public ObrolinCriterionTableCell(StoriesPayload.Criterion criterion, @NotNull final Project project) {

        this.criterion = criterion;
        $$$setupUI$$$();

        String displayText = criterionToDisplayString(criterion);
        conditionDescriptionLabel.setText(displayText);
        contentPane.setBackground(ObrolinColors.STORIES_SEARCH_CRITERIA_BACKGROUND);
        contentPane.setToolTipText(critertionToTooltip(criterion));
        // Focus is requested when the mouse enters the panel, so the hovered cell gains focus
        // without a click; the request is skipped if the cell already has focus.
        contentPane.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseEntered(final MouseEvent e) {
                final Component c = e.getComponent();
                if (!c.hasFocus()) {
                    c.requestFocusInWindow();
                }
            }
        });

        // These settings run after $$$setupUI$$$, so red replaces the foreground color set there
        // and any icon is dropped.
        xLinkLabel.setIcon(null);
        xLinkLabel.setForeground(JBColor.RED);
        xLinkLabel.setToolTipText("Remove this search criterion from the query. ");
        xLinkLabel.setListener((aSource, aLinkData) -> {
            StoriesEventBuilder builderForProject = ObrolinSearchActionPerformer.getBuilderForProject(project);
            // With more than one criterion, a removal statistic is sent, the clicked criterion is
            // removed from the shared builder's payload, and the query reruns with trigger
            // CRITERION_REMOVED. The last remaining criterion is never taken out of the payload;
            // clicking its link clears the stories instead.
            if (builderForProject.getPayload().getCriteria().length > 1) {
                AssistantBridge.instance().buildStatisticsRequest("criterion-removed", "criterion-cell-removed", project).
                        withRemovedCriterion(criterion).
                        asStringAsync();
                // ArrayUtils.removeElement returns an Object array without the first element equal
                // to this criterion, so the result is streamed back into a typed Criterion array.
                builderForProject.getPayload().setCriteria(Arrays.stream(ArrayUtils.removeElement(builderForProject.getPayload().getCriteria(), criterion)).toArray(StoriesPayload.Criterion[]::new));
                builderForProject.withTrigger(QueryTrigger.CRITERION_REMOVED);
                ObrolinSearchActionPerformer.showStories(
                        project,
                        builderForProject
                );
            } else {
                ObrolinSearchActionPerformer.clearStories(project);
            }

        }, null);
    }

    /**
     * Example: key a.b.Foo with extra <init> gives "Foo.new". A non-method criterion whose key Foo
     * has no dot gives "Foo", because lastIndexOf returns -1 and the substring starts at 0.
     */
    private String criterionToDisplayString(StoriesPayload.Criterion criterion) {
        String displayText;
        int lastIndexOfDot = criterion.getKey().lastIndexOf('.');
        String simpleClassName = criterion.getKey().substring(lastIndexOfDot + 1);
        if (criterion.getCriterionType() == StoriesPayload.CriterionTypes.METHOD) {
            String methodName = criterion.getExtra();
            if (methodName.equals("<init>")) {
                methodName = "new";
            }
            displayText = simpleClassName + "." + methodName;
        } else {
            displayText = simpleClassName;
        }
        return displayText;
    }

    /**
     * The full key is kept here. A constructor shows as key plus ".new()", for example
     * a.b.Foo.new(), while the label omits the parentheses.
     */
    private String critertionToTooltip(StoriesPayload.Criterion criterion) {
        String displayText;
        if (criterion.getCriterionType() == StoriesPayload.CriterionTypes.METHOD) {
            String methodName = criterion.getExtra();
            if (methodName.equals("<init>")) {
                methodName = "new()";
            }
            displayText = criterion.getKey() + "." + methodName;
        } else {
            displayText = criterion.getKey();
        }
        return displayText;
    }

    @Override
    public JComponent getComponent() {
        return contentPane;
    }

    /**
     * Label width plus link width plus 15 pixels, with fractional widths truncated. A horizontal
     * InteractableCellRenderer adds a further 20 to this value.
     */
    @Override
    public int getPreferredWidth() {

        return (int) ((int) conditionDescriptionLabel.getPreferredSize().getWidth()
                + xLinkLabel.getPreferredSize().getWidth()) + 15;
    }

    /**
     * With a height of zero, a vertical InteractableCellRenderer sets this row to 20 pixels.
     */
    @Override
    public int getPreferredHeight() {
        return 0;
    }

    /**
     * Creates a panel with a centered FlowLayout and 5-pixel gaps, then adds the empty description
     * label and the non-focusable "x" link in that order, which places the label to the left of
     * the link.
     */
    private void $$$setupUI$$$() {
        contentPane = new JPanel();
        contentPane.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
        conditionDescriptionLabel = new JLabel();
        Font conditionDescriptionLabelFont = this.$$$getFont$$$(null, -1, -1, conditionDescriptionLabel.getFont());
        if (conditionDescriptionLabelFont != null) {
            conditionDescriptionLabel.setFont(conditionDescriptionLabelFont);
        }
        conditionDescriptionLabel.setHorizontalAlignment(0);
        conditionDescriptionLabel.setHorizontalTextPosition(0);
        conditionDescriptionLabel.setText("");
        contentPane.add(conditionDescriptionLabel);
        xLinkLabel = new LinkLabel();
        xLinkLabel.setEnabled(true);
        xLinkLabel.setFocusable(false);
        Font xLinkLabelFont = this.$$$getFont$$$(null, -1, -1, xLinkLabel.getFont());
        if (xLinkLabelFont != null) {
            xLinkLabel.setFont(xLinkLabelFont);
        }
        xLinkLabel.setForeground(new Color(-4521977));
        xLinkLabel.setText("x ");
        xLinkLabel.setVerticalAlignment(1);
        xLinkLabel.setVerticalTextPosition(1);
        contentPane.add(xLinkLabel);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return contentPane;
    }

    /**
     * @noinspection ALL
     */
    private Font $$$getFont$$$(String fontName, int style, int size, Font currentFont) {
        // A null current font yields null, and callers then keep the existing font. A requested
        // name is used only when that font can display 'a' and '1', and a negative style or size
        // keeps the current value. With a null name and -1 for both, as in $$$setupUI$$$, the
        // result copies the current font's name, style and size.
        if (currentFont == null) return null;
        String resultName;
        if (fontName == null) {
            resultName = currentFont.getName();
        } else {
            Font testFont = new Font(fontName, Font.PLAIN, 10);
            if (testFont.canDisplay('a') && testFont.canDisplay('1')) {
                resultName = fontName;
            } else {
                resultName = currentFont.getName();
            }
        }
        return new Font(resultName, style >= 0 ? style : currentFont.getStyle(), size >= 0 ? size : currentFont.getSize());
    }
}
