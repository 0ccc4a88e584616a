// Stand-in for IntelliJ IDEA: a file position to open; opening it prints it.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class OpenFileDescriptor {
    private final VirtualFile file;
    private final int line;
    private final int column;

    public OpenFileDescriptor(Project project, VirtualFile file, int line, int column) {
        this.file = file;
        this.line = line;
        this.column = column;
    }

    public void navigate(boolean requestFocus) {
        System.out.println("[editor] open " + file.getPath() + ":" + (line + 1) + ":" + (column + 1));
    }
}
