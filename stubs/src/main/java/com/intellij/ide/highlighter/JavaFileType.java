// Stand-in for IntelliJ IDEA: the Java file type.
package com.intellij.ide.highlighter;

import com.intellij.openapi.fileTypes.FileType;

public class JavaFileType implements FileType {
    public static final JavaFileType INSTANCE = new JavaFileType();

    @Override
    public String getName() {
        return "JAVA";
    }
}
