// Stand-in for IntelliJ IDEA: the platform's icon set (none are drawn here).
package com.intellij.icons;

import javax.swing.Icon;

public class AllIcons {
    public static class Nodes {
        public static final Icon Method = null;
        public static final Icon Variable = null;
    }

    public static class Modules {
        public static final Icon TestSourceFolder = null;
    }
}
