// Stand-in for IntelliJ IDEA: tells whether a file has syntax errors.
package com.intellij.util;

import com.google.gson.JsonParser;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class PsiErrorElementUtil {
    /** No parser here: a JSON file has errors when it does not parse, other files have none. */
    public static boolean hasErrors(Project project, VirtualFile file) {
        if (!file.getName().endsWith(".json")) return false;
        try {
            JsonParser.parseString(new String(file.contentsToByteArray(), StandardCharsets.UTF_8));
            return false;
        } catch (IOException | RuntimeException e) {
            return true;
        }
    }
}
