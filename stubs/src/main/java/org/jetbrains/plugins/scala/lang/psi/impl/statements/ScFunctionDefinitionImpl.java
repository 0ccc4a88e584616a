// Stand-in for IntelliJ IDEA's Scala plug-in: a Scala function definition.
package org.jetbrains.plugins.scala.lang.psi.impl.statements;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiIdentifier;
import org.jetbrains.plugins.scala.lang.psi.ScalaPsiElement;
import org.jetbrains.plugins.scala.lang.psi.api.toplevel.typedef.ScTemplateDefinition;

/**
 * Only abstract accessors for a function's containing class and name.
 */
public abstract class ScFunctionDefinitionImpl implements ScalaPsiElement {
    public abstract PsiClass getContainingClass();

    public abstract ScTemplateDefinition getContainingClassLoose();

    public abstract PsiIdentifier getNameIdentifier();

    public abstract String getName();
}
