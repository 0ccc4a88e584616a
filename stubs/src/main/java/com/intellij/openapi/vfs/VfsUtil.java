// Stand-in for IntelliJ IDEA: virtual file helpers.
package com.intellij.openapi.vfs;

public class VfsUtil extends VfsUtilCore {
    /** The stand-in's files are read from disk each time, so there is nothing to mark. */
    public static void markDirty(boolean recursive, boolean reloadChildren, VirtualFile... files) {
    }
}
