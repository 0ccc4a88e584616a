// Stand-in for IntelliJ IDEA (Kotlin plug-in): a type that is not flexible.
package org.jetbrains.kotlin.types;

public interface SimpleType extends KotlinType {
}
