/*
 * Precomputes, from an array of qualified class names, a comma-separated list of simple names and
 * a matching list of package names. It keeps the original array for getQualifiedClassNames.
 */
package com.obrolin.intellij.lean.assistant.model;

import java.util.Arrays;
import java.util.List;

public class TypeParameter {

    private final String simpleClassNames;
    private final String packageNames;
    private final String[] qualifiedClassNames;

    public TypeParameter(String[] qualifiedClassNames) {
        StringBuilder simpleClassNamesBuilder = new StringBuilder();
        StringBuilder packagesBuilder = new StringBuilder();
        for (String qualifiedName : qualifiedClassNames) {
            int dotIndex = qualifiedName.lastIndexOf(".");
            // Example: java.util.List has its last dot at 9, so packageEndIndex 10 gives simple
            // name List and package java.util; a name with no dot gives index 0, the whole name
            // and an empty package.
            int packageEndIndex = Math.max(0, dotIndex + 1);
            simpleClassNamesBuilder.append(qualifiedName.substring(packageEndIndex)).append(", ");
            packagesBuilder.append(qualifiedName, 0, Math.max(0, packageEndIndex - 1)).append(", ");
        }

        // Requires at least one name: this cuts off the trailing ", ", and on an empty builder the
        // end index would be negative and the call would throw.
        simpleClassNames = simpleClassNamesBuilder.substring(0, simpleClassNamesBuilder.length() - 2);
        packageNames = packagesBuilder.substring(0, packagesBuilder.length() - 2);
        this.qualifiedClassNames = qualifiedClassNames;
    }

    public String getSimpleClassNames() {
        return simpleClassNames;
    }

    public String getPackageNames() {
        return packageNames;
    }

    public List<String> getQualifiedClassNames() {
        return Arrays.asList(qualifiedClassNames);
    }
}
