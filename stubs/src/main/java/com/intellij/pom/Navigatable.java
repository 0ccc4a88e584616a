// Stand-in for IntelliJ IDEA: something the IDE can navigate to.
package com.intellij.pom;

public interface Navigatable {
    void navigate(boolean requestFocus);

    boolean canNavigate();

    boolean canNavigateToSource();
}
