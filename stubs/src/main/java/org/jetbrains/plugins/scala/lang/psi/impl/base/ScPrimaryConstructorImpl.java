// Stand-in for IntelliJ IDEA's Scala plug-in: a Scala class's primary constructor.
package org.jetbrains.plugins.scala.lang.psi.impl.base;

import com.intellij.psi.PsiClass;
import org.jetbrains.plugins.scala.lang.psi.ScalaPsiElement;

public abstract class ScPrimaryConstructorImpl implements ScalaPsiElement {
    public abstract PsiClass getContainingClass();
}
