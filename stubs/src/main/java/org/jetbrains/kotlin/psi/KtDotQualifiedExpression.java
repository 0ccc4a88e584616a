// Stand-in for IntelliJ IDEA (Kotlin plug-in): a dot-qualified expression (a.b).
package org.jetbrains.kotlin.psi;

public interface KtDotQualifiedExpression extends KtQualifiedExpression {
}
