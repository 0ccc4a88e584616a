/*
 * Holds one fixed word of syntax, such as "try" or "catch", as a sanitized element with its own
 * identifier. toString shows the word.
 */
package com.obrolin.intellij.lean.psi.sanitized;

public class SanitizedKeyword extends AbstractSanitizedElement {

    private final String keyword;

    public SanitizedKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getKeyword() {
        return keyword;
    }

    @Override
    public String toString() {
        return "SanitizedKeyword{" +
               "keyword='" + keyword + '\'' +
               '}';
    }
}
