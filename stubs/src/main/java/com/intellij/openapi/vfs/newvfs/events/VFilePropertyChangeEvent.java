// Stand-in for IntelliJ IDEA: the change of a file's property (its name, ...).
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public class VFilePropertyChangeEvent extends VFileEvent {
    private final String propertyName;
    private final Object oldValue, newValue;

    public VFilePropertyChangeEvent(VirtualFile file, String propertyName, Object oldValue, Object newValue) {
        super(file);
        this.propertyName = propertyName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
