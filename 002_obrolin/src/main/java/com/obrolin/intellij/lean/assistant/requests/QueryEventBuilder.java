/*
 * Builds query requests whose body is a QueryPayload, filled through fluent with* calls from
 * cross-reference items, invocation contexts, class and method names, flags, triggers and
 * requested classes. Each call creates the payload on first use and then sets fields on that same
 * object. withPayload swaps the whole payload.
 */
package com.obrolin.intellij.lean.assistant.requests;

import com.obrolin.intellij.lean.assistant.completion.InvocationContext;
import com.obrolin.intellij.lean.psi.PsiUtils;
import com.obrolin.intellij.lean.xref.XRefItem;
import com.obrolin.okhttp3.OkHttpClient;

public class QueryEventBuilder extends EventBuilder<QueryEventBuilder> {

    public QueryEventBuilder(final OkHttpClient client, final String queryKind) {
        super(client, queryKind);
    }

    @Override
    protected QueryPayload getOrCreatePayload() {
        if (payload == null) {
            payload = new QueryPayload();
        }
        return (QueryPayload) payload;
    }

    /**
     * Unlike getOrCreatePayload this never creates a payload, so it returns null before any with*
     * call.
     */
    public QueryPayload getPayload() {
        return (QueryPayload) payload;
    }


    public QueryEventBuilder withCrossRefParameters(final XRefItem xref) {
        //@formatter:off
        getOrCreatePayload()
                .setClassName(xref.getClassName())
                .setQualifiedClassName(xref.getQualifiedClassName())
                .setMethodName(xref.getMethodName())
                .setMethodParameters(xref.getMethodParameters());
        //@formatter:on
        return this;
    }

    public QueryEventBuilder withInvocationContext(final InvocationContext context) {
        getOrCreatePayload().setContext(context);
        return this;
    }

    public QueryEventBuilder isPassive() {
        getOrCreatePayload().setPassive(true);
        return this;
    }

    /**
     * className is whatever PsiUtils.unqualifyDottedName returns for the input, while the
     * qualified name keeps the input unchanged.
     */
    public QueryEventBuilder withFullyQualifiedClass(final String qualifiedClassName) {
        //@formatter:off
        getOrCreatePayload()
                .setClassName(PsiUtils.unqualifyDottedName(qualifiedClassName))
                .setQualifiedClassName(qualifiedClassName);
        //@formatter:on
        return this;
    }

    public QueryEventBuilder withClass(final String className) {
        //@formatter:off
        getOrCreatePayload().setClassName(className);
        //@formatter:on
        return this;
    }

    public QueryEventBuilder withMethod(final String methodName) {
        //@formatter:off
        getOrCreatePayload().setMethodName(methodName);
        //@formatter:on
        return this;
    }

    /**
     * Replaces the current payload, discarding fields set by earlier with* calls. Later calls
     * write into qp itself, which the caller still references.
     */
    public QueryEventBuilder withPayload(final QueryPayload qp) {
        payload = qp;
        return this;
    }

    public QueryEventBuilder withKind(final int kind) {
        getOrCreatePayload().setKind(kind);
        return this;
    }

    public QueryEventBuilder withPrimitiveFocal() {
        getOrCreatePayload().setPrimitiveFocal(true);
        return this;
    }

    /**
     * The key is the payload's hashCode read at this moment, so with* calls made afterwards can
     * change the payload without updating the key.
     */
    public QueryEventBuilder withUniqueKey() {
        getOrCreatePayload().setUniqueKey(getOrCreatePayload().hashCode());
        return this;
    }

    /**
     * Stores the display text, so MENU_ACTION is sent as "Menu action"; a null trigger throws
     * NullPointerException.
     */
    public QueryEventBuilder withTrigger(final QueryTrigger trigger) {
        getOrCreatePayload().setTrigger(trigger.toString());
        return this;
    }

    public QueryEventBuilder withGenericParameters(final String genericParameters) {
        getOrCreatePayload().setGenericsParameters(genericParameters);
        return this;
    }

    public QueryEventBuilder withRequestedQualifiedClassNames(final String[] fullyQualifiedNames) {
        getOrCreatePayload().setRequestedQualifiedClassNames(fullyQualifiedNames);
        return this;
    }

    /**
     * Stored as given, not derived from the array passed to withRequestedQualifiedClassNames.
     */
    public QueryEventBuilder withRequestedClassesCount(final int size) {
        getOrCreatePayload().setRequestedClassesCount(size);
        return this;
    }

    public enum QueryTrigger {
        MENU_ACTION("Menu action"),
        TOGGLE_ACTION("Toggle action");

        private final String name;

        QueryTrigger(final String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

}
