// Stand-in for IntelliJ IDEA: the registered file types.
package com.intellij.openapi.fileTypes;

public class FileTypeManager {
    private static final FileTypeManager INSTANCE = new FileTypeManager();

    public static FileTypeManager getInstance() {
        return INSTANCE;
    }

    public FileType getFileTypeByExtension(String extension) {
        return null;
    }
}
