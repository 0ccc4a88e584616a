// Stand-in for IntelliJ IDEA: a group of usages in the usage view.
package com.intellij.usages;

import javax.swing.Icon;

public interface UsageGroup extends Comparable<UsageGroup> {
    Icon getIcon(boolean isOpen);

    String getText(UsageView view);

    void navigate(boolean requestFocus);

    boolean canNavigate();
}
