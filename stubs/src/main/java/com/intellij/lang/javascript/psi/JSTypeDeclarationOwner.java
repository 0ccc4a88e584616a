// Stand-in for IntelliJ IDEA: the JavaScript PSI element JSTypeDeclarationOwner.
package com.intellij.lang.javascript.psi;

public interface JSTypeDeclarationOwner extends JSElement {
}
