/*
 * Collects what was read from one source file: an optional package set through a setter, static
 * and non-static import statements in two separate lists, and classes added in order.
 */
package com.obrolin.intellij.lean.psi.sanitized;

import java.util.ArrayList;
import java.util.List;

public class SanitizedFile {

    /**
     * Stays null until setPackage is called, so getPackage returns null for a file whose package
     * was never set.
     */
    private SanitizedPackage sanitizedPackage;
    private List<SanitizedImportStatement> nonStaticImportStatements = new ArrayList<>();
    private List<SanitizedImportStatement> staticImportStatements = new ArrayList<>();
    private List<SanitizedClass> classes = new ArrayList<>();

    public void setPackage(SanitizedPackage sanitizedPackage) {
        this.sanitizedPackage = sanitizedPackage;
    }

    public SanitizedPackage getPackage() {
        return sanitizedPackage;
    }

    public void addNonStaticImportStatement(SanitizedImportStatement statement) {
        nonStaticImportStatements.add(statement);
    }

    public void addStaticImportStatement(SanitizedImportStatement statement) {
        staticImportStatements.add(statement);
    }

    public void addClass(SanitizedClass sanitizedClass) {
        classes.add(sanitizedClass);
    }

    public List<SanitizedClass> getClasses() {
        return classes;
    }
}
