// Stand-in for IntelliJ IDEA's Scala plug-in: a Scala PSI element.
package org.jetbrains.plugins.scala.lang.psi;

import com.intellij.psi.PsiElement;

public interface ScalaPsiElement extends PsiElement {
}
