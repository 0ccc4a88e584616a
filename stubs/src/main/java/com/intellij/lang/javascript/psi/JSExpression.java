// Stand-in for IntelliJ IDEA: the JavaScript PSI element JSExpression.
package com.intellij.lang.javascript.psi;

public interface JSExpression extends JSElement {
}
