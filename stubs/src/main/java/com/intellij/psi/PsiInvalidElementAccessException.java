// Stand-in for IntelliJ IDEA: access to a PSI element no longer valid.
package com.intellij.psi;

public class PsiInvalidElementAccessException extends RuntimeException {
}
