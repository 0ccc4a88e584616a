/*
 * Holds one catch clause as its keyword element and the list of types it catches. That list is
 * read back through getCatchedTypes or the text summary.
 */
package com.obrolin.intellij.lean.psi.sanitized;

import java.util.List;

public class SanitizedCatchStatement extends AbstractSanitizedElement {

    private final SanitizedKeyword catchKeyword;
    /**
     * Kept as the exact list passed in, so later changes the caller makes to it show through here.
     */
    private final List<SanitizedType> catchedTypes;

    public SanitizedCatchStatement(SanitizedKeyword catchKeyword, List<SanitizedType> catchedTypes) {
        this.catchKeyword = catchKeyword;
        this.catchedTypes = catchedTypes;
    }

    public List<SanitizedType> getCatchedTypes() {
        return catchedTypes;
    }

    @Override
    public String toString() {
        return "SanitizedCatchStatement{" +
               "catchKeyword=" + catchKeyword +
               ", catchedTypes=" + catchedTypes +
               '}';
    }
}
