/*
 * Carries a method-parameter query. The builder's setters fill the fields, and addParameter
 * appends to a list of actual parameters. equals and hashCode use the same six fields: context,
 * both class names, method name, actual parameters and the class-reference flag. Two payloads that
 * differ only in focal item, signature candidates, passive flag, trigger or type therefore compare
 * equal.
 */
package com.obrolin.intellij.lean.assistant.requests;

import com.obrolin.intellij.common.requests.Payload;
import com.obrolin.intellij.lean.assistant.completion.InvocationContext;
import com.obrolin.intellij.lean.assistant.model.Parameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public class MethodParameterQueryPayload extends Payload {

    private InvocationContext context;
    private com.obrolin.intellij.lean.xref.XRefItem focalItem;
    private String className;
    private String qualifiedClassName;
    private String methodName;
    private Collection<com.obrolin.intellij.lean.xref.XRefItem.MethodParameters> signatureCandidates;
    /**
     * Stays null until the first addParameter call, then keeps parameters in call order.
     */
    private List<Parameter> actualParameters;
    private boolean passive;
    private String trigger;
    private boolean classReference;
    @Nullable
    private com.obrolin.intellij.lean.xref.Type type;

    public MethodParameterQueryPayload setContext(InvocationContext context) {
        this.context = context;
        return this;
    }

    public MethodParameterQueryPayload setFocalItem(com.obrolin.intellij.lean.xref.XRefItem focalItem) {
        this.focalItem = focalItem;
        return this;
    }

    public MethodParameterQueryPayload setClassName(String className) {
        this.className = className;
        return this;
    }

    public MethodParameterQueryPayload setQualifiedClassName(String className) {
        this.qualifiedClassName = className;
        return this;
    }

    public MethodParameterQueryPayload setMethodName(String methodName) {
        this.methodName = methodName;
        return this;
    }

    public MethodParameterQueryPayload setSignatureCandidates(
            Collection<com.obrolin.intellij.lean.xref.XRefItem.MethodParameters> signatureCandidates) {
        this.signatureCandidates = signatureCandidates;
        return this;
    }

    public MethodParameterQueryPayload setPassive(boolean passive) {
        this.passive = passive;
        return this;
    }

    public MethodParameterQueryPayload setTrigger(String trigger) {
        this.trigger = trigger;
        return this;
    }

    public MethodParameterQueryPayload setClassReference(boolean isClassReference) {
        this.classReference = isClassReference;
        return this;
    }

    public MethodParameterQueryPayload setType(@Nullable com.obrolin.intellij.lean.xref.Type type) {
        this.type = type;
        return this;
    }

    public void addParameter(com.obrolin.intellij.lean.xref.Type type, String name) {

        // The name is kept as the value only for primitive types and java.lang.String; for every
        // other type the value is null. For example, (int, "count") adds Parameter("count", int),
        // while (List, "items") adds Parameter(null, List). type must be non-null, and for
        // non-primitive types so must fullyQualifiedName, since it is read.
        String value = type.isPrimitive() || type.fullyQualifiedName.equals(String.class.getName()) ? name : null;
        if (actualParameters == null) {
            actualParameters = new ArrayList<>();
        }
        actualParameters.add(new Parameter(value, type));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MethodParameterQueryPayload that = (MethodParameterQueryPayload) o;

        // Requires the exact same runtime class, then compares the six fields null-safely through
        // Objects.equals.
        if (classReference != that.classReference || !Objects.equals(context, that.context)) return false;
        if (!Objects.equals(className, that.className)) return false;
        if (!Objects.equals(qualifiedClassName, that.qualifiedClassName)) return false;
        if (!Objects.equals(methodName, that.methodName)) return false;
        return Objects.equals(actualParameters, that.actualParameters);
    }

    @Override
    public int hashCode() {
        // Combines the same six fields as equals with the multiply-by-31 scheme, counting null as
        // 0, so equal payloads hash alike. For example, with only classReference true and every
        // reference field null, the result is 1.
        int result = context != null ? context.hashCode() : 0;
        result = 31 * result + (className != null ? className.hashCode() : 0);
        result = 31 * result + (qualifiedClassName != null ? qualifiedClassName.hashCode() : 0);
        result = 31 * result + (methodName != null ? methodName.hashCode() : 0);
        result = 31 * result + (actualParameters != null ? actualParameters.hashCode() : 0);
        result = 31 * result + (classReference ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints every field, including those that equals ignores.
        return "MethodParameterQueryPayload{" +
                "context=" + context +
                ", focalItem=" + focalItem +
                ", className='" + className + '\'' +
                ", qualifiedClassName='" + qualifiedClassName + '\'' +
                ", methodName='" + methodName + '\'' +
                ", signatureCandidates=" + signatureCandidates +
                ", actualParameters=" + actualParameters +
                ", passive=" + passive +
                ", trigger='" + trigger + '\'' +
                ", classReference=" + classReference +
                ", type=" + type +
                '}';
    }
}
