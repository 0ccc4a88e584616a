// Stand-in for IntelliJ IDEA (Kotlin plug-in): what analysis bound to each element.
package org.jetbrains.kotlin.resolve;

public interface BindingContext {
    String DECLARATION_TO_DESCRIPTOR = "DECLARATION_TO_DESCRIPTOR";

    Object get(Object slice, Object key);
}
