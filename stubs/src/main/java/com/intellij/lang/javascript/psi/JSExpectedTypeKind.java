// Stand-in for IntelliJ IDEA: kinds of expected types.
package com.intellij.lang.javascript.psi;

public enum JSExpectedTypeKind {
    CONTEXTUAL
}
