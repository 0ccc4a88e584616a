// Stand-in for IntelliJ IDEA: the virtual file system and its change topic.
package com.intellij.openapi.vfs;

import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.util.messages.Topic;

public abstract class VirtualFileManager {
    public static final Topic<BulkFileListener> VFS_CHANGES = new Topic<>("VFS changes", BulkFileListener.class);
}
