// Stand-in for IntelliJ IDEA: the move of a file.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public class VFileMoveEvent extends VFileEvent {
    public VFileMoveEvent(VirtualFile file) {
        super(file);
    }
}
