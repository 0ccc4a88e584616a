// Stand-in for IntelliJ IDEA: the files on disk.
package com.intellij.openapi.vfs;

import java.io.File;

public class LocalFileSystem {
    private static final LocalFileSystem INSTANCE = new LocalFileSystem();

    public static LocalFileSystem getInstance() {
        return INSTANCE;
    }

    public VirtualFile findFileByPath(String path) {
        return findFileByIoFile(new File(path));
    }

    public VirtualFile findFileByIoFile(File file) {
        return file.exists() ? new VirtualFile(file) : null;
    }

    /** The stand-in reads files from disk each time, so a refresh only runs what follows it. */
    public void refreshIoFiles(Iterable<? extends File> files, boolean async, boolean recursive, Runnable onFinish) {
        if (onFinish != null) onFinish.run();
    }
}
