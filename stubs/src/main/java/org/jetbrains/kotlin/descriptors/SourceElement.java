// Stand-in for IntelliJ IDEA (Kotlin plug-in): where a descriptor comes from.
package org.jetbrains.kotlin.descriptors;

public interface SourceElement {
}
