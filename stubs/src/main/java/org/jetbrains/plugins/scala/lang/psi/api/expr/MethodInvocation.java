// Stand-in for IntelliJ IDEA's Scala plug-in: a Scala method call expression.
package org.jetbrains.plugins.scala.lang.psi.api.expr;

import org.jetbrains.plugins.scala.lang.psi.ScalaPsiElement;

public interface MethodInvocation extends ScalaPsiElement {
}
