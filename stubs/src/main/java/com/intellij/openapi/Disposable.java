// Stand-in for IntelliJ IDEA: something that can be disposed.
package com.intellij.openapi;

public interface Disposable {
    void dispose();
}
