// Stand-in for IntelliJ IDEA: the copy of a file (the event's file is the copy).
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public class VFileCopyEvent extends VFileEvent {
    public VFileCopyEvent(VirtualFile file) {
        super(file);
    }
}
