/*
 * Records one try statement as its keyword element plus the catch clauses appended to it in order.
 * Each catch clause lists the types it catches.
 */
package com.obrolin.intellij.lean.psi.sanitized;

import java.util.ArrayList;
import java.util.List;

public class SanitizedTryStatement extends AbstractSanitizedElement {

    private final SanitizedKeyword tryKeyword;
    /**
     * Starts empty, and addCatchStatement appends in call order.
     */
    private List<SanitizedCatchStatement> catchStatements = new ArrayList<>();

    public SanitizedTryStatement(SanitizedKeyword tryKeyword) {
        this.tryKeyword = tryKeyword;
    }

    public SanitizedKeyword getTryKeyword() {
        return tryKeyword;
    }

    public void addCatchStatement(SanitizedCatchStatement statement) {
        catchStatements.add(statement);
    }

    public List<SanitizedCatchStatement> getCatchStatements() {
        return catchStatements;
    }

    /**
     * Only the catch clauses appear in the printed form; the keyword is reachable through
     * getTryKeyword.
     */
    @Override
    public String toString() {
        return "SanitizedTryStatement{" +
               "catchStatements=" + catchStatements +
               '}';
    }
}
