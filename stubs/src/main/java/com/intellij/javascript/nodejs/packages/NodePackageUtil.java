// Stand-in for IntelliJ IDEA: npm package helpers.
package com.intellij.javascript.nodejs.packages;

public class NodePackageUtil {
    /** The reason the name is no valid npm package name, or null when it is one. */
    public static String validateNpmPackageName(String name) {
        return name.matches("(@[a-z0-9-~][a-z0-9-._~]*/)?[a-z0-9-~][a-z0-9-._~]*") ? null : "invalid package name: " + name;
    }
}
