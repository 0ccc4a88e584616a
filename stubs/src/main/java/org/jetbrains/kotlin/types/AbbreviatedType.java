// Stand-in for IntelliJ IDEA (Kotlin plug-in): a type written through a type alias.
package org.jetbrains.kotlin.types;

public interface AbbreviatedType extends SimpleType {
    SimpleType getExpandedType();
}
