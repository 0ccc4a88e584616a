// Stand-in for IntelliJ IDEA: UAST tree helpers.
package org.jetbrains.uast;

public class UastUtils {
    /** The outermost qualified reference the element's parents chain into (a.b.c for the c of a.b.c), or null. */
    public static UQualifiedReferenceExpression getOutermostQualified(UElement element) {
        UQualifiedReferenceExpression outermost = null;
        for (UElement e = element.getUastParent(); e instanceof UQualifiedReferenceExpression; e = e.getUastParent()) {
            outermost = (UQualifiedReferenceExpression) e;
        }
        return outermost;
    }
}
