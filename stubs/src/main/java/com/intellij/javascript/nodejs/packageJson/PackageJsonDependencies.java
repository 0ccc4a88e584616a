// Stand-in for IntelliJ IDEA: the dependencies a package.json declares.
package com.intellij.javascript.nodejs.packageJson;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class PackageJsonDependencies {
    private final Map<String, String> dependencies;

    private PackageJsonDependencies(Map<String, String> dependencies) {
        this.dependencies = dependencies;
    }

    public static PackageJsonDependencies getOrCreate(Project project, VirtualFile packageJson) {
        Map<String, String> dependencies = new LinkedHashMap<>();
        try {
            JsonObject json = JsonParser.parseString(new String(packageJson.contentsToByteArray(), StandardCharsets.UTF_8)).getAsJsonObject();
            if (json.has("dependencies")) json.getAsJsonObject("dependencies").entrySet().forEach(e -> dependencies.put(e.getKey(), e.getValue().getAsString()));
        } catch (IOException | RuntimeException ignored) {
            // no dependencies
        }
        return new PackageJsonDependencies(dependencies);
    }

    public Map<String, String> getDependencies() {
        return dependencies;
    }
}
