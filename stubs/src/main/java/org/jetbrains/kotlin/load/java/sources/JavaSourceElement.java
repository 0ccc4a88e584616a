// Stand-in for IntelliJ IDEA (Kotlin plug-in): a source that is a Java element.
package org.jetbrains.kotlin.load.java.sources;

import org.jetbrains.kotlin.descriptors.SourceElement;
import org.jetbrains.kotlin.load.java.structure.JavaElement;

public interface JavaSourceElement extends SourceElement {
    JavaElement getJavaElement();
}
