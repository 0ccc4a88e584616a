// Stand-in for IntelliJ IDEA: a file, here over a real file on disk.
package com.intellij.openapi.vfs;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.UserDataHolderBase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class VirtualFile extends UserDataHolderBase {
    private final File file;

    public VirtualFile(File file) {
        this.file = file;
    }

    public String getName() {
        return file.getName();
    }

    public String getPath() {
        return file.getAbsolutePath().replace(File.separatorChar, '/');
    }

    public String getUrl() {
        return "file://" + getPath();
    }

    public String getExtension() {
        int dot = getName().lastIndexOf('.');
        return dot < 0 ? null : getName().substring(dot + 1);
    }

    /** The type by extension, under the names the IDE gives them. */
    public FileType getFileType() {
        String extension = String.valueOf(getExtension());
        String name = extension.equals("java") ? "JAVA" : extension.matches("jsx?|mjs") ? "JavaScript"
                : extension.matches("tsx?") ? "TypeScript" : extension.equals("kt") ? "Kotlin" : "PLAIN_TEXT";
        return () -> name;
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    /**
     * Existence on disk, rather than IntelliJ's file system record.
     */
    public boolean isValid() {
        return file.exists();
    }

    public VirtualFile getParent() {
        File parent = file.getParentFile();
        return parent == null ? null : new VirtualFile(parent);
    }

    public long getLength() {
        return file.length();
    }

    public byte[] contentsToByteArray() throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Equal when wrapping equal File objects, so fresh instances for one path match; IntelliJ
     * keeps one instance per file.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof VirtualFile && ((VirtualFile) o).file.equals(file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    @Override
    public String toString() {
        return getPath();
    }
}
