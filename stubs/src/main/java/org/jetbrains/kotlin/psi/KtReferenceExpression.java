// Stand-in for IntelliJ IDEA (Kotlin plug-in): an expression that refers to a declaration.
package org.jetbrains.kotlin.psi;

public interface KtReferenceExpression extends KtElement {
}
