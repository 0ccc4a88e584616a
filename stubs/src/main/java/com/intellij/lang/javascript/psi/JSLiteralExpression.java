// Stand-in for IntelliJ IDEA: the JavaScript PSI element JSLiteralExpression.
package com.intellij.lang.javascript.psi;

public interface JSLiteralExpression extends JSExpression {
}
