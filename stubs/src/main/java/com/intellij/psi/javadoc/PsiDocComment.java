// Stand-in for IntelliJ IDEA: a Javadoc comment in PSI.
package com.intellij.psi.javadoc;

import com.intellij.psi.PsiComment;

public interface PsiDocComment extends PsiComment {
}
