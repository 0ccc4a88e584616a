/*
 * Builds query events around a QueryPayload. Each with* method writes fields into a payload
 * created on first use, withPayload swaps in an existing payload, and withUniqueKey stamps the
 * payload with its own hash code. The key is taken when withUniqueKey runs, so it must come after
 * the calls that set fields compared by equals if it is to match the final contents.
 */
package com.obrolin.intellij.lean.assistant.requests;

import com.obrolin.intellij.common.requests.QueryTrigger;
import com.obrolin.intellij.lean.assistant.completion.InvocationContext;
import com.obrolin.intellij.lean.psi.PsiUtils;
import com.obrolin.intellij.lean.xref.XRefItem;
import com.obrolin.okhttp3.OkHttpClient;

import java.util.Collection;

public class QueryEventBuilder extends com.obrolin.intellij.common.requests.EventBuilder<QueryEventBuilder> {

    public QueryEventBuilder(OkHttpClient okHttpClient, String apiEndPoint) {
        super(okHttpClient, apiEndPoint);
        // Sets the assignment-completions-version header to 2 at construction, before any payload
        // exists.
        header("assignment-completions-version", "2");
    }

    // defers payload allocation until really needed
    @Override
    protected QueryPayload getOrCreatePayload() {
        if (payload == null) {
            payload = new QueryPayload();
        }
        return (QueryPayload) payload;
    }

    /**
     * Unlike getOrCreatePayload, returns null when nothing has been set yet.
     */
    public QueryPayload getPayload() {
        return (QueryPayload) payload;
    }

    public QueryEventBuilder withCrossRefParameters(com.obrolin.intellij.lean.xref.XRefItem xref) {
        getOrCreatePayload().setClassName(xref.getClassName()).
                setFocalItem(xref).setQualifiedClassName(xref.getQualifiedClassName())

                .setMethodName(xref.getMethodName())
                .setType(xref.getType())
                .setMethodParameters(xref.getMethodParameters());
        return this;
    }

    public QueryEventBuilder withInvocationContext(InvocationContext context) {
        getOrCreatePayload().setContext(context);
        return this;
    }

    public QueryEventBuilder setPassive(boolean isPassive) {
        getOrCreatePayload().setPassive(isPassive);
        return this;
    }

    /**
     * Sets the passive flag to true, the same as setPassive(true), and returns the builder.
     */
    public QueryEventBuilder isPassive() {
        getOrCreatePayload().setPassive(true);
        return this;
    }

    public QueryEventBuilder withFullyQualifiedClass(String qualifiedClassName) {
        // Stores both the given qualified name and the short name that
        // PsiUtils.unqualifyDottedName derives from it.
        getOrCreatePayload().setClassName(PsiUtils.unqualifyDottedName(qualifiedClassName)).setQualifiedClassName(qualifiedClassName);
        return this;
    }

    public QueryEventBuilder withClass(String className) {
        getOrCreatePayload().setClassName(className);
        return this;
    }

    public QueryEventBuilder withMethod(String methodName) {
        getOrCreatePayload().setMethodName(methodName);
        return this;
    }

    public QueryEventBuilder withMethodParameters(Collection<XRefItem.MethodParameters> methodParameters) {
        getOrCreatePayload().setMethodParameters(methodParameters);
        return this;
    }

    public QueryEventBuilder withPayload(QueryPayload payload) {
        // Replaces any payload built so far. Later with* calls then change the given object
        // itself, because getOrCreatePayload only creates a payload when the field is null.
        this.payload = payload;
        return this;
    }

    public QueryEventBuilder withKind(int kind) {
        getOrCreatePayload().setKind(kind);
        return this;
    }

    public QueryEventBuilder withPrimitiveFocal() {
        getOrCreatePayload().setPrimitiveFocal(true);
        return this;
    }

    public QueryEventBuilder withUniqueKey() {
        // hashCode does not read uniqueKey, so the key reflects the equality fields at this
        // moment; later changes to them leave the key unchanged.
        getOrCreatePayload().setUniqueKey(getOrCreatePayload().hashCode());
        return this;
    }

    public QueryEventBuilder withTrigger(QueryTrigger trigger) {
        // trigger must be non-null, since its toString() is what gets stored.
        getOrCreatePayload().setTrigger(trigger.toString());
        return this;
    }

    public QueryEventBuilder withGenericParameters(String genericParameters) {
        getOrCreatePayload().setGenericsParameters(genericParameters);
        return this;
    }

    public QueryEventBuilder withRequestedQualifiedClassNames(String[] requestedQualifiedClassNames) {
        getOrCreatePayload().setRequestedQualifiedClassNames(requestedQualifiedClassNames);
        return this;
    }

    public QueryEventBuilder withRequestedClassesCount(int requestedClassesCount) {
        getOrCreatePayload().setRequestedClassesCount(requestedClassesCount);
        return this;

    }

    public QueryEventBuilder withClassReference() {
        getOrCreatePayload().setClassReference();
        return this;
    }

    public QueryEventBuilder withPrefix(String prefix) {
        // A null or empty prefix leaves any earlier prefix in place instead of clearing it.
        if (prefix != null && !prefix.isEmpty())
            getOrCreatePayload().setPrefix(prefix);
        return this;
    }
}
