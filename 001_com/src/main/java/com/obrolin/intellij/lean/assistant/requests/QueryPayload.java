/*
 * Holds the data of a completion query and answers ContextualPayload's size questions about its
 * invocation context. QueryEventBuilder fills it through the setters. The copy constructor builds
 * a copy for a project by duplicating the context, rebuilding the focal item and copying the array
 * and the parameter collection. equals and hashCode agree on nine fields: kind, primitiveFocal,
 * context, className, qualifiedClassName, genericsParameters, methodParameters, prefix and
 * methodName. uniqueKey holds a snapshot of hashCode taken when it is set.
 */
package com.obrolin.intellij.lean.assistant.requests;

import com.obrolin.intellij.common.requests.ContextualPayload;
import com.obrolin.intellij.common.requests.Payload;
import com.obrolin.intellij.lean.assistant.completion.InvocationContext;
import com.obrolin.intellij.lean.assistant.completion.InvocationContextHelper;
import com.obrolin.intellij.lean.xref.Type;
import com.obrolin.intellij.lean.xref.XRefItem;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QueryPayload extends Payload implements ContextualPayload {

    private InvocationContext context;
    private XRefItem focalItem;
    private String className;
    private String qualifiedClassName;
    private String[] requestedQualifiedClassNames;
    private String genericsParameters;
    @Nullable
    private String methodName;
    private Collection<XRefItem.MethodParameters> methodParameters;
    private boolean passive;
    private int kind;
    private boolean primitiveFocal;
    /**
     * A snapshot of hashCode(), which never reads this field; changing compared fields afterwards
     * does not update it.
     */
    private int uniqueKey;
    private String trigger;
    private int requestedClassesCount;
    /**
     * Fixed at 5: no method in this class assigns it, and equals, hashCode and toString leave it
     * out.
     */
    private int methodCompletionsVersion = 5;
    private boolean classReference;
    @Nullable
    private Type type;
    @Nullable
    private String prefix;

    /* package */ QueryPayload() {

    }

    /**
     * Create a duplicate copy of the provided payload
     */
    public QueryPayload(QueryPayload other, @NotNull Project project) {
        super(other);
        // Duplicates the context through the project's InvocationContextHelper instead of pointing
        // at the same object.
        this.context = InvocationContextHelper.getInstance(project).duplicate(other.context);
        // Rebuilds the focal item as a new XRefItem from the other item's fields, so the copy
        // holds a distinct XRefItem. other.focalItem must be non-null.
        this.focalItem = new XRefItem(other.focalItem.getClassName(), other.focalItem.getQualifiedClassName(), other.focalItem.getMethodName(),
                other.focalItem.identifier, other.focalItem.getMethodParameters(), other.focalItem.getType(), other.focalItem.isPrimitive(), other.focalItem.isBeforeFocal());
        this.className = other.className;
        this.qualifiedClassName = other.qualifiedClassName;
        // The array here, and the parameter collection copied below into an ArrayList, are new
        // containers, so editing them leaves the original's alone; their elements are not cloned.
        // Both must be non-null in other.
        this.requestedQualifiedClassNames = Arrays.copyOf(other.requestedQualifiedClassNames, other.requestedQualifiedClassNames.length);
        this.genericsParameters = other.genericsParameters;
        this.methodName = other.methodName;
        this.methodParameters = new ArrayList<>(other.methodParameters);
        this.passive = other.passive;
        this.kind = other.kind;
        this.primitiveFocal = other.primitiveFocal;
        this.trigger = other.trigger;
        this.requestedClassesCount = other.requestedClassesCount;
        this.classReference = other.classReference;
        // Computed last so that the key reflects the copied fields.
        this.uniqueKey = hashCode();
    }


    public InvocationContext getContext() {
        return context;
    }

    public QueryPayload setContext(InvocationContext context) {
        this.context = context;
        return this;
    }

    public XRefItem getFocalItem() {
        return focalItem;
    }

    public QueryPayload setFocalItem(@NotNull XRefItem focalItem) {
        this.focalItem = focalItem;
        return this;
    }

    public String getClassName() {
        return className;
    }

    public QueryPayload setClassName(String className) {
        this.className = className;
        return this;
    }

    public String getQualifiedClassName() {
        return qualifiedClassName;
    }

    /**
     * Package-private, like setPassive, so only code in this package can set it.
     */
    QueryPayload setQualifiedClassName(String qualifiedClassName) {
        this.qualifiedClassName = qualifiedClassName;
        return this;
    }

    @Nullable()
    public String getMethodName() {
        return methodName;
    }

    public QueryPayload setMethodName(String methodName) {
        this.methodName = methodName;
        return this;
    }


    public Collection<XRefItem.MethodParameters> getMethodParameters() {
        return methodParameters;
    }

    public QueryPayload setMethodParameters(Collection<XRefItem.MethodParameters> methodParameters) {
        this.methodParameters = methodParameters;
        return this;
    }

    void setPassive(boolean passive) {
        this.passive = passive;
    }

    public boolean isPassive() {
        return passive;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public int getKind() {
        return kind;
    }

    public void setPrimitiveFocal(boolean primitiveFocal) {
        this.primitiveFocal = primitiveFocal;
    }

    public boolean isPrimitiveFocal() {
        return primitiveFocal;
    }

    public void setUniqueKey(int uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public int getUniqueKey() {
        return uniqueKey;
    }

    public String getTrigger() {
        return trigger;
    }

    public void setTrigger(String trigger) {
        this.trigger = trigger;
    }

    public String getGenericsParameters() {
        return genericsParameters;
    }

    @Nullable
    public Type getType() {
        return type;
    }

    public void setGenericsParameters(String genericsParameters) {
        this.genericsParameters = genericsParameters;
    }

    public String[] getRequestedQualifiedClassNames() {
        return requestedQualifiedClassNames;
    }

    /**
     * Stores the array as given, without the copy that the copy constructor makes.
     */
    public QueryPayload setRequestedQualifiedClassNames(String[] requestedQualifiedClassNames) {
        this.requestedQualifiedClassNames = requestedQualifiedClassNames;
        return this;
    }

    public QueryPayload setType(Type type) {
        this.type = type;
        return this;
    }

    public int getRequestedClassesCount() {
        return requestedClassesCount;
    }

    public QueryPayload setRequestedClassesCount(int requestedClassesCount) {
        this.requestedClassesCount = requestedClassesCount;
        return this;
    }

    public boolean isClassReference() {
        return classReference;
    }

    /**
     * One-way: it sets the flag to true and nothing here clears it.
     */
    public void setClassReference() {
        this.classReference = true;
    }


    public void setPrefix(@Nullable String prefix) {
        this.prefix = prefix;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        QueryPayload that = (QueryPayload) o;

        // Checks the primitive fields first, then the reference fields null-safely. passive,
        // trigger, uniqueKey, focalItem, type, classReference and the requested-class fields have
        // no effect on equality.
        if (kind != that.kind) return false;
        if (primitiveFocal != that.primitiveFocal) return false;
        if (context != null ? !context.equals(that.context) : that.context != null) return false;
        if (className != null ? !className.equals(that.className) : that.className != null)
            return false;
        if (qualifiedClassName != null ? !qualifiedClassName.equals(that.qualifiedClassName) : that.qualifiedClassName != null)
            return false;
        if (!Objects.equals(genericsParameters, that.genericsParameters)) return false;
        if (methodParameters != null ? !methodParameters.equals(that.methodParameters) : that.methodParameters != null)
            return false;
        if (prefix != null ? !prefix.equals(that.prefix) : that.prefix != null)
            return false;
        return methodName != null ? methodName.equals(that.methodName) : that.methodName == null;

    }

    @Override
    public int hashCode() {
        // Follows the same nine fields as equals with a 31 multiplier and null counted as 0. For
        // example, with kind 1 and every other field null or false, 1 is multiplied by 31 four
        // times, giving 923521. Overflow wraps silently in int arithmetic.
        int result = context != null ? context.hashCode() : 0;
        result = 31 * result + (className != null ? className.hashCode() : 0);
        result = 31 * result + (qualifiedClassName != null ? qualifiedClassName.hashCode() : 0);
        result = 31 * result + (methodName != null ? methodName.hashCode() : 0);
        result = 31 * result + kind;
        result = 31 * result + (primitiveFocal ? 1 : 0);
        result = 31 * result + (methodParameters != null ? methodParameters.hashCode() : 0);
        result = 31 * result + (genericsParameters != null ? genericsParameters.hashCode() : 0);
        result = 31 * result + (prefix != null ? prefix.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Omits focalItem, genericsParameters, classReference and type. It prints the requested
        // names with Arrays.toString, which gives "null" for a null array.
        return "QueryPayload{" +
                "context=" + context +
                ", className='" + className + '\'' +
                ", qualifiedClassName='" + qualifiedClassName + '\'' +
                ", methodName='" + methodName + '\'' +
                ", methodParameters=" + methodParameters +
                ", passive=" + passive +
                ", kind=" + kind +
                ", primitiveFocal=" + primitiveFocal +
                ", uniqueKey=" + uniqueKey +
                ", trigger='" + trigger + '\'' +
                ", requestedQualifiedClassNames='" + Arrays.toString(requestedQualifiedClassNames) + '\'' +
                ", requestedClassesCount='" + requestedClassesCount + '\'' +
                ", prefix='" + prefix + '\'' +
                '}';
    }

    @Override
    public Optional<Integer> numberOfClassesInContext() {
        // Empty only when there is no context. Otherwise it sums the sizes of variables, fields
        // and method parameter types, counting a null collection as 0; for example, 2 variables,
        // null fields and 1 parameter type give 3.
        final InvocationContext invocationContext = getContext();
        if (invocationContext == null) return Optional.empty();
        final int variables = invocationContext.getVariables() == null ? 0 : invocationContext.getVariables().size();
        final int fields = invocationContext.getFields() == null ? 0 : invocationContext.getFields().size();
        final int methodParameterTypes = invocationContext.getMethodParameterTypes() == null ? 0 : invocationContext.getMethodParameterTypes().size();
        return Optional.of(variables + fields + methodParameterTypes);
    }

    @Override
    public Optional<Integer> numberOfInvocations() {
        // Empty without a context. Otherwise it returns the invocation count, and a null
        // collection gives 0 rather than an empty Optional.
        final InvocationContext invocationContext = getContext();
        if (invocationContext == null) return Optional.empty();
        return Optional.of(invocationContext.getInvocations() == null ? 0 : invocationContext.getInvocations().size());
    }

}
