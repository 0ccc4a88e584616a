/*
 * When the application component starts, registers one caret listener on the application-wide
 * editor event multicaster, so caret moves in every editor reach it. Registration is skipped when
 * ObrolinUtils reports multiple plugins.
 */
package com.obrolin.intellij.lean.assistant.listeners;

import com.obrolin.intellij.lean.utils.ObrolinUtils;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.editor.EditorFactory;

import org.jetbrains.annotations.NotNull;

class ObrolinAssistantPassiveSearchComponent implements ApplicationComponent {

    @Override
    public void initComponent() {
        if (ObrolinUtils.hasMultiplePlugins()) {
            return;
        }
        ObrolinUtils.LOG.debug("ObrolinAssistantPassiveSearchComponent");
        EditorFactory.getInstance().getEventMulticaster().addCaretListener(new ObrolinAssistantCaretListener());
    }

    @Override
    public void disposeComponent() {}

    @NotNull
    @Override
    public String getComponentName() {
        return "ObrolinAssistant";
    }

}
