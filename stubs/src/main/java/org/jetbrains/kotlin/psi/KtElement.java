// Stand-in for IntelliJ IDEA (Kotlin plug-in): an element of a Kotlin file.
package org.jetbrains.kotlin.psi;

import com.intellij.psi.PsiElement;

public interface KtElement extends PsiElement {
}
