// Stand-in for IntelliJ IDEA: the JavaScript PSI element JSCallExpression.
package com.intellij.lang.javascript.psi;

public interface JSCallExpression extends JSExpression {
}
