// Stand-in for IntelliJ IDEA: the source of data contexts; the host registers it, knowing its windows.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;

import java.awt.Component;

public abstract class DataManager {
    public static DataManager getInstance() {
        return com.intellij.openapi.application.ApplicationManager.getApplication().getService(DataManager.class);
    }

    public abstract DataContext getDataContext(Component component);
}
