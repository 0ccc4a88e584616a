// Stand-in for IntelliJ IDEA: the creation of a file.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public class VFileCreateEvent extends VFileEvent {
    public VFileCreateEvent(VirtualFile file) {
        super(file);
    }
}
