// Stand-in for IntelliJ IDEA: the result of evaluating an element's type.
package com.intellij.lang.javascript.psi;

public interface JSTypeEvaluationResult {
    JSType getType();
}
