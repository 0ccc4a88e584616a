// Stand-in for IntelliJ IDEA: a text style.
package com.intellij.openapi.editor.markup;

import java.awt.Color;

/**
 * Only the effect type and colour are kept.
 */
public class TextAttributes {
    private EffectType effectType;
    private Color effectColor;

    public void setEffectType(EffectType effectType) {
        this.effectType = effectType;
    }

    public void setEffectColor(Color effectColor) {
        this.effectColor = effectColor;
    }
}
