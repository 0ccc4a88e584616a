// Stand-in for IntelliJ IDEA: a qualified reference (receiver.selector) in the UAST tree.
package org.jetbrains.uast;

public interface UQualifiedReferenceExpression extends UExpression {
    UExpression getReceiver();
}
