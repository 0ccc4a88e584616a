// Stand-in for IntelliJ IDEA: a union or intersection type.
package com.intellij.lang.javascript.psi.types;

public abstract class JSUnionOrIntersectionType extends JSCompositeTypeBaseImpl {
}
