// Stand-in for IntelliJ IDEA: the JavaScript PSI element JSFunctionItem.
package com.intellij.lang.javascript.psi;

public interface JSFunctionItem extends JSNamedElement {
    JSType getReturnType();
}
