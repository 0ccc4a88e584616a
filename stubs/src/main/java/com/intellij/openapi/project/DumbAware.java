// Stand-in for IntelliJ IDEA: marks what may run while indexing.
package com.intellij.openapi.project;

public interface DumbAware {
}
