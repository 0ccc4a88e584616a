/*
 * Describes a Java type as the canonical name of its innermost element type plus an array depth,
 * built either from explicit values or from an IntelliJ PsiType. equals and hashCode compare both
 * fields, so equal instances can serve as map keys or set members. toSimpleString renders the type
 * back in source form.
 */
package com.obrolin.intellij.common.model;

import com.intellij.psi.PsiType;

import java.io.Serializable;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class Type implements Serializable {
    String fullyQualifiedName;
    int arrayDimensions;

    public Type() {
    }

    public Type(String fullyQualifiedName, int arrayDimensions) {
        this.fullyQualifiedName = fullyQualifiedName;
        this.arrayDimensions = arrayDimensions;
    }

    /**
     * getDeepComponentType removes every array level, so String[][] gives java.lang.String with
     * dimensions 2.
     */
    public Type(PsiType type) {
        this(type.getDeepComponentType().getCanonicalText(), type.getArrayDimensions());
    }

    public String getFullyQualifiedName() {
        return fullyQualifiedName;
    }

    public int getArrayDimensions() {
        return arrayDimensions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Type type = (Type) o;
        return arrayDimensions == type.arrayDimensions &&
                Objects.equals(fullyQualifiedName, type.fullyQualifiedName);
    }

    @Override
    public int hashCode() {

        return Objects.hash(fullyQualifiedName, arrayDimensions);
    }

    @Override
    public String toString() {
        return "Type{" +
                "fullyQualifiedName='" + fullyQualifiedName + '\'' +
                ", arrayDimensions=" + arrayDimensions +
                '}';
    }

    /**
     * Appends one [] per dimension, so java.lang.String with 2 gives java.lang.String[][], and 0
     * gives the bare name.
     */
    public String toSimpleString() {
        return fullyQualifiedName +
                IntStream.range(0, arrayDimensions).mapToObj(i -> "[]").collect(Collectors.joining());
    }
}
