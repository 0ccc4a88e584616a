// Stand-in for IntelliJ IDEA (Kotlin plug-in): a Java class seen from Kotlin.
package org.jetbrains.kotlin.load.java.lazy.descriptors;

import org.jetbrains.kotlin.descriptors.ClassifierDescriptor;
import org.jetbrains.kotlin.descriptors.SourceElement;

public interface LazyJavaClassDescriptor extends ClassifierDescriptor {
    SourceElement getSource();
}
