// Stand-in for IntelliJ IDEA: a file type.
package com.intellij.openapi.fileTypes;

public interface FileType {
    String getName();
}
