// Stand-in for IntelliJ IDEA: a change of a file.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public abstract class VFileEvent {
    private final VirtualFile file;

    protected VFileEvent(VirtualFile file) {
        this.file = file;
    }

    public VirtualFile getFile() {
        return file;
    }
}
