// Stand-in for IntelliJ IDEA (Kotlin plug-in): a simple name reference in Kotlin's UAST tree.
package org.jetbrains.uast.kotlin;

import org.jetbrains.uast.UExpression;

public interface KotlinUSimpleReferenceExpression extends UExpression {
}
