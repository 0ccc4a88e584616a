// Stand-in for IntelliJ IDEA: one found usage.
package com.intellij.usages;

public interface Usage {
    UsagePresentation getPresentation();

    void navigate(boolean requestFocus);

    boolean canNavigate();
}
