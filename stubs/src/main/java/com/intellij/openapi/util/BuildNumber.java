// Stand-in for IntelliJ IDEA: the IDE build number, e.g. "IC-201.6668.121".
package com.intellij.openapi.util;

import com.intellij.openapi.application.ApplicationInfo;

import java.util.Arrays;

public class BuildNumber implements Comparable<BuildNumber> {
    private final int[] components;

    private BuildNumber(int[] components) {
        this.components = components;
    }

    /**
     * Non-numeric parts such as SNAPSHOT throw here; IntelliJ accepts them.
     */
    public static BuildNumber fromString(String version) {
        String numbers = version.substring(version.indexOf('-') + 1);
        return new BuildNumber(Arrays.stream(numbers.split("\\.")).mapToInt(Integer::parseInt).toArray());
    }

    public static BuildNumber currentVersion() {
        return ApplicationInfo.getInstance().getBuild();
    }

    public int[] getComponents() {
        return components.clone();
    }

    public int getBaselineVersion() {
        return components[0];
    }

    @Override
    public int compareTo(BuildNumber other) {
        return Arrays.compare(components, other.components);
    }
}
