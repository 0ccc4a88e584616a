// Stand-in for IntelliJ IDEA: the keeper of completion lists (none is open unless a project service says so).
package com.intellij.codeInsight.lookup;

import com.intellij.openapi.editor.Editor;

public class LookupManager {
    private static final LookupManager INSTANCE = new LookupManager();
    private final java.beans.PropertyChangeSupport listeners = new java.beans.PropertyChangeSupport(this);

    public static LookupManager getInstance(com.intellij.openapi.project.Project project) {
        LookupManager manager = project.getService(LookupManager.class);
        return manager != null ? manager : INSTANCE;
    }

    /**
     * Always null here, so no completion list ever counts as open; IntelliJ returns the one shown.
     */
    public LookupEx getActiveLookup() {
        return null;
    }

    public void addPropertyChangeListener(java.beans.PropertyChangeListener listener) {
        listeners.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(java.beans.PropertyChangeListener listener) {
        listeners.removePropertyChangeListener(listener);
    }

    public static LookupEx getActiveLookup(Editor editor) {
        LookupEx lookup = editor == null || editor.getProject() == null ? null : getInstance(editor.getProject()).getActiveLookup();
        return lookup != null && lookup.getEditor() == editor ? lookup : null;
    }
}
