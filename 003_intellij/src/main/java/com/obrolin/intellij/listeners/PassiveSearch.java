/*
 * Registers one caret listener on the editor event multicaster when the application component
 * starts, so caret moves in any editor reach ObrolinCaretListener; disposing does nothing.
 */
package com.obrolin.intellij.listeners;

import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.editor.EditorFactory;

import org.jetbrains.annotations.NotNull;

class PassiveSearch implements ApplicationComponent {


    public void initComponent() {

        EditorFactory.getInstance().getEventMulticaster().addCaretListener(new ObrolinCaretListener());
    }

    public void disposeComponent() {
    }

    @NotNull
    public String getComponentName() {
        return "Obrolin";
    }
}
