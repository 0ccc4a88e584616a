// Stand-in for IntelliJ IDEA (Kotlin plug-in): a Java class seen from Kotlin.
package org.jetbrains.kotlin.load.java.structure;

import org.jetbrains.kotlin.name.FqName;
import org.jetbrains.kotlin.name.Name;

import java.util.List;

public interface JavaClass extends JavaElement {
    Name getName();

    FqName getFqName();

    List<JavaTypeParameter> getTypeParameters();
}
