// Stand-in for IntelliJ IDEA: a reference graph node of a method.
package com.intellij.codeInspection.reference;

import org.jetbrains.uast.UMethod;

import java.util.Collection;

public interface RefMethod extends RefElement {
    UMethod getUastElement();

    Collection<RefElement> getInReferences();

    Collection<RefMethod> getSuperMethods();

    RefClass getOwnerClass();

    boolean isConstructor();
}
