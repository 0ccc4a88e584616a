// Stand-in for IntelliJ IDEA (Kotlin plug-in): a type parameter of a Java class.
package org.jetbrains.kotlin.load.java.structure;

import org.jetbrains.kotlin.name.Name;

public interface JavaTypeParameter extends JavaElement {
    Name getName();
}
