// Stand-in for IntelliJ IDEA (Kotlin plug-in): a Kotlin type.
package org.jetbrains.kotlin.types;

public interface KotlinType {
    TypeConstructor getConstructor();
}
