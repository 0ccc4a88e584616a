// Stand-in for IntelliJ IDEA (Kotlin plug-in): shows the types of Kotlin expressions.
package org.jetbrains.kotlin.idea.codeInsight;

public class KotlinExpressionTypeProvider {
}
