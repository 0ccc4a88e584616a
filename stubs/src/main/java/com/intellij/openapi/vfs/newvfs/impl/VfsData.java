// Stand-in for IntelliJ IDEA: the virtual file system's data.
package com.intellij.openapi.vfs.newvfs.impl;

public class VfsData {
    public static class FileAlreadyCreatedException extends RuntimeException {
    }
}
