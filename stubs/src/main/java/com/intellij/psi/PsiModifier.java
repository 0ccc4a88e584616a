// Stand-in for IntelliJ IDEA: the Java modifier keywords.
package com.intellij.psi;

public interface PsiModifier {
    String PUBLIC = "public";
    String PROTECTED = "protected";
    String PRIVATE = "private";
    String PACKAGE_LOCAL = "packageLocal";
    String STATIC = "static";
    String ABSTRACT = "abstract";
    String FINAL = "final";
    String NATIVE = "native";
    String SYNCHRONIZED = "synchronized";
    String STRICTFP = "strictfp";
    String TRANSIENT = "transient";
    String VOLATILE = "volatile";
    String DEFAULT = "default";

    /**
     * Lacks IntelliJ's sealed, non-sealed, open and transitive entries.
     */
    String[] MODIFIERS = {PUBLIC, PROTECTED, PRIVATE, STATIC, ABSTRACT, FINAL, NATIVE, SYNCHRONIZED, STRICTFP, TRANSIENT, VOLATILE, DEFAULT};
}
