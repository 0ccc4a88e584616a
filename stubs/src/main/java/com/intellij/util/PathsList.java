// Stand-in for IntelliJ IDEA: a class path.
package com.intellij.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PathsList {
    private final List<String> paths = new ArrayList<>();

    public String getPathsString() {
        return String.join(File.pathSeparator, paths);
    }
}
