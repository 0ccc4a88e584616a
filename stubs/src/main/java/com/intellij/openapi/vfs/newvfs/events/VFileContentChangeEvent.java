// Stand-in for IntelliJ IDEA: a change of a file's content.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public class VFileContentChangeEvent extends VFileEvent {
    public VFileContentChangeEvent(VirtualFile file) {
        super(file);
    }
}
