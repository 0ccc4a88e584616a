// Stand-in for IntelliJ IDEA (Kotlin plug-in): a resolved declaration.
package org.jetbrains.kotlin.descriptors;

public interface DeclarationDescriptor {
}
