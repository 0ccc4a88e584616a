// Stand-in for IntelliJ IDEA (Kotlin plug-in): a property declaration.
package org.jetbrains.kotlin.psi;

public interface KtProperty extends KtElement {
}
