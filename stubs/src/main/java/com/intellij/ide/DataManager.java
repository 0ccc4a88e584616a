// Stand-in for IntelliJ IDEA: the source of data contexts.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;

import java.awt.Component;

public abstract class DataManager {
    private static final DataManager INSTANCE = new DataManager() {
    };

    public static DataManager getInstance() {
        return INSTANCE;
    }

    public DataContext getDataContext(Component component) {
        return null;
    }
}
