// Stand-in for IntelliJ IDEA: an installed package.
package com.intellij.webcore.packaging;

public class InstalledPackage {
    private final String name;
    private final String version;

    public InstalledPackage(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
