// Stand-in for IntelliJ IDEA (Kotlin plug-in): a resolved class or type alias.
package org.jetbrains.kotlin.descriptors;

public interface ClassifierDescriptor extends DeclarationDescriptor {
}
