// Stand-in for IntelliJ IDEA (Kotlin plug-in): a qualified expression (a.b or a?.b).
package org.jetbrains.kotlin.psi;

public interface KtQualifiedExpression extends KtElement {
}
