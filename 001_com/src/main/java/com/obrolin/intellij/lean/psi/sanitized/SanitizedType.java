/*
 * Stores an immutable type reference with a short name, a fully qualified name and a flag for
 * primitive types, all set once in the constructor. Classes, methods and catch clauses reuse it
 * for supertypes, parameters, return values and caught or thrown types.
 */
package com.obrolin.intellij.lean.psi.sanitized;

public class SanitizedType extends AbstractSanitizedElement {

    private final String shortName;
    private final String fullyQualifiedName;
    /**
     * Taken as given by the caller; nothing here derives it from the names.
     */
    private final boolean primitive;

    public SanitizedType(String shortName, String fullyQualifiedName, boolean primitive) {
        this.shortName = shortName;
        this.fullyQualifiedName = fullyQualifiedName;
        this.primitive = primitive;
    }

    public String getShortName() {
        return shortName;
    }

    public String getFullyQualifiedName() {
        return fullyQualifiedName;
    }

    public boolean isPrimitive() {
        return primitive;
    }

    @Override
    public String toString() {
        return "SanitizedType{" +
               "shortName='" + shortName + '\'' +
               ", fullyQualifiedName='" + fullyQualifiedName + '\'' +
               ", primitive=" + primitive +
               '}';
    }
}
