// Stand-in for IntelliJ IDEA: the JavaScript PSI element JSFunction.
package com.intellij.lang.javascript.psi;

public interface JSFunction extends JSFunctionItem, JSExecutionScope {
}
