// Stand-in for IntelliJ IDEA: the JavaScript PSI element JSField.
package com.intellij.lang.javascript.psi;

public interface JSField extends JSVariable {
}
