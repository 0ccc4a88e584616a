// Stand-in for IntelliJ IDEA's Scala plug-in: a Scala class, trait or object.
package org.jetbrains.plugins.scala.lang.psi.api.toplevel.typedef;

import org.jetbrains.plugins.scala.lang.psi.ScalaPsiElement;

public interface ScTemplateDefinition extends ScalaPsiElement {
    String getQualifiedName();
}
