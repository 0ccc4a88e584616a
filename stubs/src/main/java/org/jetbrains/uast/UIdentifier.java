// Stand-in for IntelliJ IDEA: an identifier in the UAST tree.
package org.jetbrains.uast;

public interface UIdentifier extends UElement {
}
