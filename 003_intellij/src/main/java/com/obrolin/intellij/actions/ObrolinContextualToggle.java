package com.obrolin.intellij.actions;

import com.obrolin.intellij.listeners.ObrolinCaretListener;
import com.obrolin.intellij.view.ObrolinCodeFragmentView;
import com.obrolin.intellij.view.ObrolinIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.ToggleAction;

import org.jetbrains.annotations.NotNull;

/**
 * Selection state lives only in this field and starts unselected.
 */
public class ObrolinContextualToggle extends ToggleAction {
    private boolean selected;
    private final ObrolinCodeFragmentView cv;

    public ObrolinContextualToggle(ObrolinCodeFragmentView ccfv) {
        super("enable contextual examples", "enable contextual examples", ObrolinIcons.EYE_CLOSED);
        this.cv = ccfv;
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
            // The caret listeners are switched through a static call, so the change applies beyond
            // this view. The eye icon reflects the new state.
            ObrolinCaretListener.enableListeners();
            presentation.setIcon(ObrolinIcons.EYE_OPEN);
            selected = true;
        } else {
            ObrolinCaretListener.disableListeners();
            presentation.setIcon(ObrolinIcons.EYE_CLOSED);
            selected = false;
        }
    }
}
