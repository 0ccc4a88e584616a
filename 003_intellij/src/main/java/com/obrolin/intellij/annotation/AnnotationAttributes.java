package com.obrolin.intellij.annotation;

import com.obrolin.intellij.common.view.ObrolinColors;
import com.intellij.openapi.editor.markup.EffectType;
import com.intellij.openapi.editor.markup.TextAttributes;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the one shared underline style used for every Obrolin annotation.
 */
class AnnotationAttributes {

    @NotNull
    private static final TextAttributes OBROLIN_ANNOTATIONS;

    static {
        OBROLIN_ANNOTATIONS = new TextAttributes();
        // A line underscore in the marker color marks calls that have Obrolin hits.
        OBROLIN_ANNOTATIONS.setEffectType(EffectType.LINE_UNDERSCORE);
        OBROLIN_ANNOTATIONS.setEffectColor(ObrolinColors.MARKER_COLOR);
    }

    /**
     * Every caller gets the same instance, so a change to it restyles all annotations.
     */
    @NotNull
    public static TextAttributes getAttributes() {
        return OBROLIN_ANNOTATIONS;
    }
}
