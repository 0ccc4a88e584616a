// Stand-in for IntelliJ IDEA: a development kit set for a project.
package com.intellij.openapi.projectRoots;

public interface Sdk {
    String getVersionString();
}
