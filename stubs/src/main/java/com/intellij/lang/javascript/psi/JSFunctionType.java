// Stand-in for IntelliJ IDEA: the type of a JavaScript function.
package com.intellij.lang.javascript.psi;

public interface JSFunctionType extends JSType {
}
