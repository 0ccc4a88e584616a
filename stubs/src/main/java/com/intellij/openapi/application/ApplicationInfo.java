// Stand-in for IntelliJ IDEA: the IDE's name and version.
package com.intellij.openapi.application;

import com.intellij.openapi.util.BuildNumber;

public class ApplicationInfo {
    private static final ApplicationInfo INSTANCE = new ApplicationInfo();

    public static ApplicationInfo getInstance() {
        return INSTANCE;
    }

    /**
     * Fixed values here, unlike IntelliJ, which reads them from the running build.
     */
    public String getVersionName() {
        return "IntelliJ IDEA";
    }

    public String getFullVersion() {
        return "2020.1";
    }

    public String getApiVersion() {
        return "IC-201.6668.121";
    }

    public BuildNumber getBuild() {
        return BuildNumber.fromString("IC-201.6668.121");
    }
}
