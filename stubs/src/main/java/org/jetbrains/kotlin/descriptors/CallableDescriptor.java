// Stand-in for IntelliJ IDEA (Kotlin plug-in): a resolved function or property.
package org.jetbrains.kotlin.descriptors;

import org.jetbrains.kotlin.types.KotlinType;

public interface CallableDescriptor extends DeclarationDescriptor {
    KotlinType getReturnType();
}
