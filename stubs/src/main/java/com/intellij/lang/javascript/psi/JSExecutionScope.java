// Stand-in for IntelliJ IDEA: the JavaScript PSI element JSExecutionScope.
package com.intellij.lang.javascript.psi;

public interface JSExecutionScope extends JSElement {
}
