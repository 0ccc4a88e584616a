// Stand-in for IntelliJ IDEA: an annotation (highlight) made by an annotator.
package com.intellij.lang.annotation;

import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.markup.GutterIconRenderer;

public class Annotation {
    private GutterIconRenderer gutterIconRenderer;

    public void setGutterIconRenderer(GutterIconRenderer gutterIconRenderer) {
        this.gutterIconRenderer = gutterIconRenderer;
    }

    public GutterIconRenderer getGutterIconRenderer() {
        return gutterIconRenderer;
    }

    /**
     * Text attributes and fixes are dropped here; IntelliJ stores them on the annotation.
     */
    public void setEnforcedTextAttributes(TextAttributes attributes) {
    }

    public void registerFix(IntentionAction fix) {
    }
}
