// Stand-in for IntelliJ IDEA: a separator in a group.
package com.intellij.openapi.actionSystem;

public class Separator extends AnAction {
    @Override
    public void actionPerformed(AnActionEvent e) {
    }
}
