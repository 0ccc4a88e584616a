// Stand-in for IntelliJ IDEA (Kotlin plug-in): the constructor of a type.
package org.jetbrains.kotlin.types;

import org.jetbrains.kotlin.descriptors.ClassifierDescriptor;

public interface TypeConstructor {
    ClassifierDescriptor getDeclarationDescriptor();
}
