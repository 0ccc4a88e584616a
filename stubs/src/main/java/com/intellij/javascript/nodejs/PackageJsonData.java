// Stand-in for IntelliJ IDEA: what a package.json declares.
package com.intellij.javascript.nodejs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.text.SemVer;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

public class PackageJsonData {
    private final JsonObject json;

    private PackageJsonData(JsonObject json) {
        this.json = json;
    }

    /**
     * Parses the file anew on each call; IntelliJ caches the parsed data per file.
     */
    public static PackageJsonData getOrCreate(VirtualFile packageJson) {
        try {
            JsonElement json = JsonParser.parseString(new String(packageJson.contentsToByteArray(), StandardCharsets.UTF_8));
            return new PackageJsonData(json.isJsonObject() ? json.getAsJsonObject() : new JsonObject());
        } catch (IOException | RuntimeException e) {
            return new PackageJsonData(new JsonObject());
        }
    }

    public String getName() {
        return json.has("name") ? json.get("name").getAsString() : null;
    }

    public SemVer getVersion() {
        return json.has("version") ? SemVer.parseFromText(json.get("version").getAsString()) : null;
    }

    public boolean hasTypings() {
        return json.has("types") || json.has("typings");
    }

    /** The names in dependencies, devDependencies, peerDependencies and optionalDependencies. */
    public Set<String> getAllDependencies() {
        Set<String> names = new LinkedHashSet<>();
        for (String key : new String[]{"dependencies", "devDependencies", "peerDependencies", "optionalDependencies"}) {
            if (json.has(key) && json.get(key).isJsonObject()) names.addAll(json.getAsJsonObject(key).keySet());
        }
        return names;
    }
}
