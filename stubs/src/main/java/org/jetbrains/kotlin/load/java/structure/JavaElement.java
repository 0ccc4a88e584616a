// Stand-in for IntelliJ IDEA (Kotlin plug-in): a Java declaration seen from Kotlin.
package org.jetbrains.kotlin.load.java.structure;

public interface JavaElement {
}
