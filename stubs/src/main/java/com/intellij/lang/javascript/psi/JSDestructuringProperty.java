// Stand-in for IntelliJ IDEA: the JavaScript PSI element JSDestructuringProperty.
package com.intellij.lang.javascript.psi;

public interface JSDestructuringProperty extends JSElement {
}
