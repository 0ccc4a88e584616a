// Stand-in for IntelliJ IDEA: the JavaScript PSI element JSVariable.
package com.intellij.lang.javascript.psi;

public interface JSVariable extends JSInitializerOwner, JSTypeDeclarationOwner {
}
