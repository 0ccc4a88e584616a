// Stand-in for IntelliJ IDEA: a reference graph node of a class.
package com.intellij.codeInspection.reference;

public interface RefClass extends RefElement {
    boolean isInterface();

    boolean isAnonymous();
}
