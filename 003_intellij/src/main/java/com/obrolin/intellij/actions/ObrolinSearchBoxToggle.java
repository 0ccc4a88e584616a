/*
 * Toolbar toggle that limits the view's list to CodeBox items or lifts that limit, switching
 * between the gray and coloured box icons.
 */
package com.obrolin.intellij.actions;

import com.obrolin.intellij.view.ObrolinCodeFragmentView;
import com.obrolin.intellij.view.ObrolinIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.util.Condition;

import org.jetbrains.annotations.NotNull;

public class ObrolinSearchBoxToggle extends ToggleAction {
    /**
     * isSelected reports only this flag; the view's filter is never read back.
     */
    private boolean selected;
    private final ObrolinCodeFragmentView cv;

    public ObrolinSearchBoxToggle(ObrolinCodeFragmentView ccfv) {
        super("search only in box", "limit search scope to Obrolin CodeBox items", ObrolinIcons.BOX_GRAY);
        this.cv = ccfv;
        // Constructing the toggle resets the view's filter to accept everything, matching the
        // unselected start state.
        cv.setListFilter(Condition.TRUE);
        this.selected = false;
    }

    @Override
    public boolean isSelected(AnActionEvent anActionEvent) {
        return selected;
    }

    @Override
    public void setSelected(@NotNull AnActionEvent e, boolean b) {
        Presentation presentation = e.getPresentation();
        if (b) {
            // Selecting installs the view's BOX_ONLY condition. Deselecting puts back
            // Condition.TRUE, which accepts every item.
            cv.setListFilter(ObrolinCodeFragmentView.BOX_ONLY);
            presentation.setIcon(ObrolinIcons.BOX);
            selected = true;
        } else {
            cv.setListFilter(Condition.TRUE);
            presentation.setIcon(ObrolinIcons.BOX_GRAY);
            selected = false;
        }
    }
}
