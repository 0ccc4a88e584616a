// Stand-in for IntelliJ IDEA: the JavaScript PSI element JSNewExpression.
package com.intellij.lang.javascript.psi;

public interface JSNewExpression extends JSCallExpression {
}
