// Stand-in for IntelliJ IDEA: the IDE's folders.
package com.intellij.openapi.application;

import java.io.File;

public class PathManager {
    /** The IDE's system folder (caches, downloads): idea.system.path, else one under the temp folder. */
    public static String getSystemPath() {
        return System.getProperty("idea.system.path", System.getProperty("java.io.tmpdir") + File.separator + "standin-idea-system");
    }
}
