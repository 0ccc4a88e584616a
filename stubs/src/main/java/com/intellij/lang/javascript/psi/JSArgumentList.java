// Stand-in for IntelliJ IDEA: the JavaScript PSI element JSArgumentList.
package com.intellij.lang.javascript.psi;

public interface JSArgumentList extends JSElement {
}
