// Stand-in for IntelliJ IDEA: the look and feel.
package com.intellij.ide.ui;

public class LafManager {
    private static final LafManager INSTANCE = new LafManager();

    public static LafManager getInstance() {
        return INSTANCE;
    }

    public void updateUI() {
    }
}
