// Stand-in for IntelliJ IDEA: paged file storage.
package com.intellij.util.io;

public class PagedFileStorage {
    public static final int BUFFER_SIZE = 10 * 1024;
}
