// Stand-in for IntelliJ IDEA: text effects.
package com.intellij.openapi.editor.markup;

public enum EffectType {
    LINE_UNDERSCORE, WAVE_UNDERSCORE, BOXED
}
