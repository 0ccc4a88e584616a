// Stand-in for IntelliJ IDEA: the platform's icons (none are drawn here).
package com.intellij.util;

import javax.swing.Icon;

public interface PlatformIcons {
    Icon LIBRARY_ICON = null;
    Icon SOURCE_FOLDERS_ICON = null;
    Icon CLASS_ICON = null;
}
