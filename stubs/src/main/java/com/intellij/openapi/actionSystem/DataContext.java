// Stand-in for IntelliJ IDEA: data available to an action.
package com.intellij.openapi.actionSystem;

public interface DataContext {
    Object getData(String dataId);
}
