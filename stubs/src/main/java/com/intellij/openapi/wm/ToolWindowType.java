// Stand-in for IntelliJ IDEA: a tool window's type.
package com.intellij.openapi.wm;

public enum ToolWindowType {
    DOCKED, FLOATING, SLIDING, WINDOWED
}
