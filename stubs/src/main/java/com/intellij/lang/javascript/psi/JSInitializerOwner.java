// Stand-in for IntelliJ IDEA: the JavaScript PSI element JSInitializerOwner.
package com.intellij.lang.javascript.psi;

public interface JSInitializerOwner extends JSNamedElement {
}
