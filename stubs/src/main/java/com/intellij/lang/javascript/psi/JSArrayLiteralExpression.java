// Stand-in for IntelliJ IDEA: the JavaScript PSI element JSArrayLiteralExpression.
package com.intellij.lang.javascript.psi;

public interface JSArrayLiteralExpression extends JSExpression {
}
