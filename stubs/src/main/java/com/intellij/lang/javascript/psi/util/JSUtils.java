// Stand-in for IntelliJ IDEA: JavaScript plug-in helpers.
package com.intellij.lang.javascript.psi.util;

import com.intellij.openapi.application.PathManager;
import java.io.File;

public class JSUtils {
    // The folder where the IDE keeps downloaded JavaScript libraries.
    public static String getExtLibsDirPath() {
        return PathManager.getSystemPath() + File.separator + "extLibs";
    }
}
