package com.obrolin.intellij.lean.psi.sanitized;

/**
 * A name as written in the code, e.g. a method's fully qualified name.
 */
public class SanitizedIdentifer extends AbstractSanitizedElement {

    private final String name;

    public SanitizedIdentifer(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "SanitizedIdentifer{" +
               "name='" + name + '\'' +
               '}';
    }
}
