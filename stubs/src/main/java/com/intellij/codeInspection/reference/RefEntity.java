// Stand-in for IntelliJ IDEA: a node of the reference graph.
package com.intellij.codeInspection.reference;

import com.intellij.openapi.util.UserDataHolder;

public interface RefEntity extends UserDataHolder {
    String getName();

    String getExternalName();

    String getQualifiedName();
}
