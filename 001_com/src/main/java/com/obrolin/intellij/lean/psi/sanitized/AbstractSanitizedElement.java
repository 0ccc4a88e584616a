package com.obrolin.intellij.lean.psi.sanitized;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the sanitized tree's elements. Each element gets its own instance identifier, which the
 * rules engine answers with and JavaTreeSanitizerVisitor maps back to the original PsiElement.
 */
public abstract class AbstractSanitizedElement {
    private static final AtomicInteger NEXT_IDENTIFIER = new AtomicInteger();

    private final int instanceIdentifier = NEXT_IDENTIFIER.incrementAndGet();

    public int getInstanceIdentifier() {
        return instanceIdentifier;
    }
}
