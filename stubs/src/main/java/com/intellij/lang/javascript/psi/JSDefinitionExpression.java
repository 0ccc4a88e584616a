// Stand-in for IntelliJ IDEA: the JavaScript PSI element JSDefinitionExpression.
package com.intellij.lang.javascript.psi;

public interface JSDefinitionExpression extends JSExpression, JSInitializerOwner {
}
