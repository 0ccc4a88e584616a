// Stand-in for IntelliJ IDEA (Kotlin plug-in): a function declaration.
package org.jetbrains.kotlin.psi;

public interface KtNamedFunction extends KtElement {
}
