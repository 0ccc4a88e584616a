package com.obrolin.intellij.view;

import com.intellij.ui.SearchTextField;

/**
 * The tool window's search box: a search field without a history popup.
 */
public class RoundSearchTextField extends SearchTextField {
    public RoundSearchTextField() {
        super(false);
    }
}
