// Stand-in for IntelliJ IDEA: the style of a text fragment.
package com.intellij.ui;

import com.intellij.openapi.editor.markup.TextAttributes;

public class SimpleTextAttributes {
    /**
     * All three constants carry no style here, unlike IntelliJ.
     */
    public static final SimpleTextAttributes REGULAR_ATTRIBUTES = new SimpleTextAttributes();
    public static final SimpleTextAttributes REGULAR_BOLD_ATTRIBUTES = new SimpleTextAttributes();

    public static final SimpleTextAttributes ERROR_ATTRIBUTES = new SimpleTextAttributes();

    public TextAttributes toTextAttributes() {
        return new TextAttributes();
    }
}
