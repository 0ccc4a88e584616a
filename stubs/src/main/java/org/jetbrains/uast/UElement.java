// Stand-in for IntelliJ IDEA: an element of the UAST tree.
package org.jetbrains.uast;

public interface UElement {
    UElement getUastParent();
}
